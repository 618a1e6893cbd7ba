// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import br.com.ralvelio.a900.callbacks.TerminalValidationCallback;
import br.com.ralvelio.a900.vo.response.MerchantResponseData;

/**
 * Validates the terminal: answers later, on the main looper, with its one merchant.
 */
public class TerminalValidationProvider {

    private static final TerminalValidationProvider INSTANCE = new TerminalValidationProvider();

    private TerminalValidationCallback callback;

    private TerminalValidationProvider() {
    }

    public static TerminalValidationProvider getInstance() {
        return INSTANCE;
    }

    public void setCallback(TerminalValidationCallback callback) {
        this.callback = callback;
    }

    public void startTerminalValidation(Context context) {
        final TerminalValidationCallback answer = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<MerchantResponseData> merchants = new ArrayList<>();
            merchants.add(new MerchantResponseData("000000001001", "LOJA DO TERMINAL", "1", "POS"));
            if (answer != null) {
                answer.onSuccess(merchants);
            }
        });
    }
}
