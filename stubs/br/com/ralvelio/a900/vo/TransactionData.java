// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.vo;

/**
 * An approved transaction. cardNumber is masked and null for PIX; the bill-payment fields and
 * extraData are empty, as the app pays bills through its own server, not through the terminal.
 */
public class TransactionData {

    private final String authorizationCode;
    private final String nsuRalvelio;
    private final String nsuTerminal;
    private final String nsuHost;
    private final String nsuAcquirer;
    private final String cardNumber;

    public TransactionData(String authorizationCode, String nsuRalvelio, String nsuTerminal,
                           String nsuHost, String nsuAcquirer, String cardNumber) {
        this.authorizationCode = authorizationCode;
        this.nsuRalvelio = nsuRalvelio;
        this.nsuTerminal = nsuTerminal;
        this.nsuHost = nsuHost;
        this.nsuAcquirer = nsuAcquirer;
        this.cardNumber = cardNumber;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getNsuRalvelio() {
        return nsuRalvelio;
    }

    public String getNsuTerminal() {
        return nsuTerminal;
    }

    public String getNsuHost() {
        return nsuHost;
    }

    public String getNsuAcquirer() {
        return nsuAcquirer;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getBillPaymentAuthentication() {
        return "";
    }

    public String getBillPaymentPaymentNSU() {
        return "";
    }

    public String getExtraData() {
        return "";
    }

    @Override
    public String toString() {
        return "TransactionData{authorizationCode=" + authorizationCode + ", nsuRalvelio=" + nsuRalvelio
                + ", nsuTerminal=" + nsuTerminal + ", nsuHost=" + nsuHost + ", nsuAcquirer=" + nsuAcquirer
                + ", cardNumber=" + cardNumber + "}";
    }
}
