// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;

import br.com.ralvelio.a900.callbacks.TransactionCallback;
import br.com.ralvelio.a900.enums.Error;
import br.com.ralvelio.a900.enums.PaymentMethod;
import br.com.ralvelio.a900.vo.TransactionData;

/**
 * Card sales and PIX charges: approved later, on the main looper, with a new authorization code
 * and NSUs from a counter. Setting declineNext makes the next one declined instead.
 */
public class TransactionProvider {

    /** The masked card number every card sale reports. */
    public static final String CARD_NUMBER = "************1234";
    /** The message of a declined transaction. */
    public static final String DECLINED_MESSAGE = "TRANSACAO NEGADA";
    /** When true, the next transaction is declined; it goes back to false once used. */
    public static boolean declineNext = false;

    private static final TransactionProvider INSTANCE = new TransactionProvider();
    private static int counter = 0;

    private TransactionCallback callback;

    private TransactionProvider() {
    }

    public static TransactionProvider getInstance() {
        return INSTANCE;
    }

    public void setCallback(TransactionCallback callback) {
        this.callback = callback;
    }

    public void startSaleWithPaymentMethodReadingCard(Activity activity, BigDecimal amount,
                                                      PaymentMethod paymentMethod, short installments) {
        answer(CARD_NUMBER);
    }

    public void startPixTransactionWithAmount(Context context, BigDecimal amount) {
        answer(null);
    }

    private void answer(String cardNumber) {
        final TransactionCallback answer = callback;
        final boolean declined = declineNext;
        declineNext = false;
        final int n = ++counter;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == null) {
                return;
            }
            if (declined) {
                answer.onError(Error.SALE_DECLINED, DECLINED_MESSAGE);
            } else {
                answer.onSuccess(new TransactionData(String.format("%06d", n), String.format("%09d", n),
                        String.format("%06d", n), String.format("%012d", n), String.format("%012d", n), cardNumber));
            }
        });
    }
}
