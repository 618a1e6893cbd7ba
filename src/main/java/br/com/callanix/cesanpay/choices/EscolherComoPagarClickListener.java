package br.com.callanix.cesanpay.choices;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Holds four EditText fields, two EscolherComoPagar instances, a dialog and a text, all fixed at
 * construction, and hands them unchanged to a static handler on every click.
 */
public final class EscolherComoPagarClickListener implements View.OnClickListener{

    final public EditText editText1, editText2, editText3, editText4;
    final public EscolherComoPagar escolherComoPagar;
    final public BottomSheetDialog dialog;
    final public EscolherComoPagar escolherComoPagarAlt;
    final public String texto;

    public EscolherComoPagarClickListener(EditText editText1, EditText editText2, EditText editText3, EditText editText4,
                                          EscolherComoPagar escolherComoPagar, BottomSheetDialog dialog,
                                          EscolherComoPagar escolherComoPagarAlt, String texto) {

        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.escolherComoPagar = escolherComoPagar;
        this.dialog = dialog;
        this.escolherComoPagarAlt = escolherComoPagarAlt;
        this.texto = texto;
    }

    @Override
    public final void onClick(View v) {
        // All work happens in EscolherComoPagar; this only forwards the stored values, in
        // constructor order, followed by the clicked view.
        EscolherComoPagar._lambda$84B7XGcc78spDZLocsc2996BXzY(editText1, editText2, editText3, editText4,
        escolherComoPagar, dialog,
        escolherComoPagarAlt, texto, v);
    }
}
