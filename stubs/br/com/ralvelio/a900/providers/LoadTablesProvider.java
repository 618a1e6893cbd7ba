// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.ralvelio.a900.callbacks.LoadTablesCallback;

/**
 * Loads the terminal's tables: always succeeds, later, on the main looper.
 */
public class LoadTablesProvider {

    private static final LoadTablesProvider INSTANCE = new LoadTablesProvider();

    private LoadTablesCallback callback;

    private LoadTablesProvider() {
    }

    public static LoadTablesProvider getInstance() {
        return INSTANCE;
    }

    public void setCallback(LoadTablesCallback callback) {
        this.callback = callback;
    }

    public void startLoadTables(Context context, String merchantId, String merchantName,
                                String channelId, String channelName, String extra) {
        final LoadTablesCallback answer = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer != null) {
                answer.onSuccess();
            }
        });
    }
}
