/*
 * Collects the card brand and the customer's CPF, checks both, saves them to shared data and moves
 * on to EscolherComoPagar. The toggle-group listener keeps cartaoSelecionado in step with the
 * checked button and recolors that button. The Advance click reads that variable and the CPF
 * field. Checks run in a fixed order: brand chosen, CPF not empty, CPF valid. Only when all three
 * pass are the values logged, stored under "cpf" and "bandeira", and the next activity started.
 */
package br.com.callanix.cesanpay.choices

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.CPFUtil
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.commons.Mask
import br.com.callanix.cesanpay.logging.LogManager

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

private const val TAG = "DigitarCpf"

class DigitarCpf : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digitar_cpf)
        getSupportActionBar()!!.hide()

        var c = this

        DadosGlobais.init(c).debugChaves()

        // Holds the label of the checked toggle button. It is empty while no button is checked,
        // and Advance is refused while it is empty.
        var cartaoSelecionado = ""

        val tipoPagamento = DadosGlobais.init(c).getDadoShared("tipoPagamento")

        Log.i("tipoPagamento", "$tipoPagamento")

        val toggleButton = findViewById<MaterialButtonToggleGroup>(R.id.botoesCartao)
        // Fires once per button state change, with isChecked telling which change it is. The
        // checked button's label is the value later stored as bandeira.
        toggleButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                // Altera a cor de fundo para azul e texto para branco quando selecionado
                val selectedButton = findViewById<MaterialButton>(checkedId)
                selectedButton.setBackgroundColor(ContextCompat.getColor(c, R.color.azul_mineral))
                selectedButton.setTextColor(ContextCompat.getColor(c, R.color.white))
                cartaoSelecionado = selectedButton.text.toString()
            } else {
                // Restaura a cor de fundo padrão
                val deselectedButton = findViewById<MaterialButton>(checkedId)
                deselectedButton.setBackgroundColor(ContextCompat.getColor(c, R.color.cian_claro))
                // Cleared only on a label match, so a newer choice survives. If B is checked and
                // A's uncheck arrives afterwards, cartaoSelecionado keeps B's label.
                if (cartaoSelecionado == deselectedButton.text.toString()) cartaoSelecionado = ""
            }
        }

        ////\\\\\campoCpf////\\\\

        val cpfEditText = findViewById<EditText>(R.id.campoCpf)
        // Validation and storage below both use the field's whole text as this watcher leaves it.
        cpfEditText.addTextChangedListener(Mask.mask("###.###.###-##", cpfEditText))

        val buttonAvancar = findViewById<Button>(R.id.buttonCpfAvancar)
        buttonAvancar.setOnClickListener {
            
            // The brand is checked first, so with neither a brand nor a CPF the user sees only the
            // brand warning.
            if (cartaoSelecionado == "") {
                SweetAlertDialog(c, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("É necessário escolher a bandeira do seu cartão!")
                    .show()
                return@setOnClickListener
            }

            // An empty CPF gets an inline error on the field rather than a dialog.
            if (cpfEditText.text.length == 0) {
                cpfEditText.error = "É necessário digitar seu CPF!"
                return@setOnClickListener
            }

            if (cpfEditText.text.length > 0 && !CPFUtil.ValidateCPF(cpfEditText.text.toString())) {
                SweetAlertDialog(c, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("O CPF digitado é inválido!")
                    .show()
                // An invalid CPF is cleared and the field refocused so it can be retyped. The
                // selected brand stays as it was.
                cpfEditText.setText("")
                cpfEditText.requestFocus()
            } else {
                LogManager.log("cpf: ${cpfEditText.text}", TAG, applicationContext)
                LogManager.log("bandeira: ${cartaoSelecionado}", TAG, applicationContext)

                // Both values are written before startActivity, so they are stored by the time
                // EscolherComoPagar opens.
                DadosGlobais.init(c).gravarDadoShared("cpf", cpfEditText.text.toString())
                DadosGlobais.init(c).gravarDadoShared("bandeira", cartaoSelecionado)

                val intent = Intent(c, EscolherComoPagar::class.java)
                startActivity(intent)
            }
        }
    }
}
