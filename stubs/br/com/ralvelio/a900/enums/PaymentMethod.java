// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.enums;

public enum PaymentMethod {
    CREDIT_ONE_INSTALLMENT,
    CREDIT_IN_INSTALLMENTS_WITHOUT_INTEREST,
    DEBIT
}
