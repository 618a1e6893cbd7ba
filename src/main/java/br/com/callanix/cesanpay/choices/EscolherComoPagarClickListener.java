package br.com.callanix.cesanpay.choices;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Holds four EditText fields, the EscolherComoPagar screen, a dialog and the payment type, all
 * fixed at construction, and hands them unchanged to a static handler on every click.
 */
public final class EscolherComoPagarClickListener implements View.OnClickListener{

    final public EditText editText1, editText2, editText3, editText4;
    final public EscolherComoPagar activity;
    final public BottomSheetDialog dialog;
    final public EscolherComoPagar escolherComoPagar;
    final public String pType;

    public EscolherComoPagarClickListener(EditText editText1, EditText editText2, EditText editText3, EditText editText4,
                                          EscolherComoPagar activity, BottomSheetDialog dialog,
                                          EscolherComoPagar escolherComoPagar, String pType) {

        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.activity = activity;
        this.dialog = dialog;
        this.escolherComoPagar = escolherComoPagar;
        this.pType = pType;
    }

    @Override
    public final void onClick(View v) {
        // All work happens in EscolherComoPagar; this only forwards the stored values, in
        // constructor order, followed by the clicked view.
        EscolherComoPagar.continuarCodigoDigitado(editText1, editText2, editText3, editText4,
        activity, dialog,
        escolherComoPagar, pType, v);
    }
}
