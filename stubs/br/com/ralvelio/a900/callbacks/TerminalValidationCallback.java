// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.callbacks;

import java.util.List;

import br.com.ralvelio.a900.enums.Error;
import br.com.ralvelio.a900.vo.response.MerchantResponseData;

public interface TerminalValidationCallback {

    void onSuccess(List<MerchantResponseData> merchants);

    void onError(Error error, String message);
}
