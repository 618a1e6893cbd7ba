// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.callbacks;

import br.com.ralvelio.a900.enums.Error;
import br.com.ralvelio.a900.vo.TransactionData;

public interface TransactionCallback {

    void onSuccess(TransactionData transactionData);

    void onError(Error error, String message);
}
