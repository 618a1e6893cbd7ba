/*
 * Lets the user choose how to supply what is to be paid: scan a barcode in another screen, type it
 * as four 12-character blocks on a bottom sheet, or query the API by CPF and matricula. The
 * payment type read from shared data in onCreate goes to every next screen, and it also picks
 * which activity receives a typed barcode. Typed blocks are checked one at a time as each reaches
 * 12 characters. The continue button then sends the joined 48-character code through the companion
 * function to gotoWindowPagar. The query sheet stores its views in members before
 * consultarFaturasCesan locks them and sends the request; the answer either opens ListFaturasCesan
 * or shows an error alert that unlocks and clears the inputs.
 */
package br.com.callanix.cesanpay.choices

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.CPFUtil
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.FaturaCesan
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.pay.CodigoDeBarrasLido
import br.com.callanix.cesanpay.pay.PagarComDinheiro
import br.com.callanix.cesanpay.pay.PagarComPix
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONException
import org.json.JSONObject

/**
 * File-level rather than a member, and rebuilt on each onCreate, so it always belongs to the most
 * recently created activity.
 */
private lateinit var apiManager: ApiManager
/**
 * Read from shared data in onCreate. Every button handler uses it with !!, so a missing
 * "tipoPagamento" key throws a NullPointerException on the first click.
 */
private var tipoPagamento: String? = null
var faturasCesan: MutableList<FaturaCesan> = mutableListOf()

class EscolherComoPagar : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    /**
     * Assigned only when the search button is pressed with both fields filled, just before
     * consultarFaturasCesan, which disables and re-enables them. Members of this instance, so
     * they go with the activity.
     */
    private lateinit var semFaturaCesanCpf: TextView
    private lateinit var semFaturaCesanMatricula: TextView
    private lateinit var btnSemFaturaConsultaCesan: Button
    // Null until the first query; each query replaces it with a new progress dialog.
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_escolher_como_pagar)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.hide()

        apiManager = ApiManager(this)
        tipoPagamento = DadosGlobais.init(this).getDadoShared("tipoPagamento")
        val isConsulta = DadosGlobais.init(this).getDadoShared("isConsulta")

        // The "isConsulta" flag is cleared before the sheet opens, so a stored flag opens the
        // query sheet automatically only once. Later openings need the button.
        if(!isConsulta.isNullOrBlank()) {
            DadosGlobais.init(this).limparDadoShared("isConsulta")
            openDialogPagarSemFatura(this, tipoPagamento!!)
        }

        findViewById<Button>(R.id.btnLerCodBar).setOnClickListener {
            LogManager.log("btnLerCodBar", TAG, applicationContext)
            val irParaLeitor = Intent(this@EscolherComoPagar, LerCodigoDeBarras::class.java)
            irParaLeitor.putExtra("tipoPagamento", tipoPagamento!!)
            startActivity(irParaLeitor)
        }

        findViewById<Button>(R.id.btnDigitarCodBar).setOnClickListener {
            LogManager.log("btnDigitarCodBar", TAG, applicationContext)
            openDialogComoPagar(this@EscolherComoPagar, tipoPagamento!!)
        }

        findViewById<Button>(R.id.btnPagarSemFatura).setOnClickListener {
            LogManager.log("btnPagarSemFatura", TAG, applicationContext)
            openDialogPagarSemFatura(this, tipoPagamento!!)
        }


    }

    // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
    fun abrirTeclado(editText: EditText) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    // Hides the keyboard only when some view has focus, since the window token comes from the
    // focused view.
    fun fecharTeclado() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
    }

    // Builds the typed-barcode sheet. Its continue button is handled by
    // EscolherComoPagarClickListener, which receives the four fields, this sheet and the payment
    // type.
    private fun openDialogComoPagar(activity: EscolherComoPagar, pType: String) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_digitar_codbar, null)

        val dialog = BottomSheetDialog(activity)

        // array de EditText do layout
        val list = listOf(
            view.findViewById<EditText>(R.id.digitarCodbar1),
            view.findViewById<EditText>(R.id.digitarCodbar2),
            view.findViewById<EditText>(R.id.digitarCodbar3),
            view.findViewById<EditText>(R.id.digitarCodbar4)
        )

        view.findViewById<Button>(R.id.digitarCodbarDialogContinuar).setOnClickListener(
            EscolherComoPagarClickListener(list[0], list[1], list[2], list[3], activity, dialog, this, pType)
        )

        // Focus starts in the first block with the keyboard open. Later blocks get focus only when
        // the block before them validates.
        list[0].requestFocus()
        activity.abrirTeclado(list[0])

        // The loop index i is captured by each watcher, so every field knows its position and
        // which field follows it.
        for (i in list.indices) {
            list[i].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val str = s.toString()

                    // A block is checked only at exactly 12 characters, and only for blocks 0 to
                    // 2, because those are the ones with a next field. Shorter or longer text does
                    // nothing here. The check also takes the third character of the first block as
                    // its second argument. If that block has fewer than 3 characters, the index
                    // throws and the catch only logs it.
                    if (str.length == 12 && i < list.lastIndex) {
                        try {
                            Log.i("onTextChanged[0]", str.length.toString() + " - " + str + " - " + list[0].text[2])

                            val validaCodBar =
                                BarcodeFunctions.validaCodBarUnique(str, list[0].text[2].toString())

                            Log.i("onTextChanged[1]", validaCodBar.toString())

                            // On a pass, the next block is enabled and focused. On a fail, the
                            // block shows an error and continue is disabled. A failed block does
                            // not lock itself, so editing it runs the check again.
                            if (validaCodBar) {
                                //DICA: adiciona 1 no indice para controlar
                                val nextEditText = list[i + 1]
                                // enable and focus on next EditText
                                nextEditText.isEnabled = true
                                nextEditText.requestFocus()
                                activity.abrirTeclado(nextEditText)
                             } else {
                                list[i].error = "Erro de validação"
                                view.findViewById<Button>(R.id.digitarCodbarDialogContinuar).isEnabled = false
                             }
                        } catch (e: Exception) {
                            Log.i("onTextChanged[1]", e.message.toString())
                        }
                    }
                }

                // Runs the same 12-character check as onTextChanged for blocks 0 to 2, then does a
                // separate check on the last block that decides whether continue is enabled.
                override fun afterTextChanged(s: Editable?) {
                    val str = s.toString()

                    if (str.length == 12 && i < list.lastIndex) {
                        try {
                            Log.i("afterTextChanged", str.length.toString() + " - " + str + " - " + list[0].text[2] + " - " + BarcodeFunctions.validaCodBarUnique(str, list[0].text[2].toString()))

                            if (BarcodeFunctions.validaCodBarUnique(str, list[0].text[2].toString())) {
                                //DICA: adiciona 1 no indice para controlar
                                val nextEditText = list[i + 1]
                                // enable and focus on next EditText
                                nextEditText.isEnabled = true
                                nextEditText.requestFocus()
                                activity.abrirTeclado(nextEditText)
                             } else {
                                list[i].error = "Erro de validação"
                                view.findViewById<Button>(R.id.digitarCodbarDialogContinuar).isEnabled = false
                             }
                        } catch (e: Exception) {
                            Log.i("afterTextChanged E", "deu merda: " + e.message)
                        }
                    }

                    //DICA: no último campo, habilita o botão e fecha o teclado
                    if (i == 3 && str.length == 12) {
                        // This is the only place that enables continue: the fourth block (i == 3)
                        // must have 12 characters and pass the check. The keyboard is then hidden
                        // because typing is complete.
                        if (BarcodeFunctions.validaCodBarUnique(str, list[0].text[2].toString())) {
                            view.findViewById<Button>(R.id.digitarCodbarDialogContinuar).isEnabled = true
                            activity.fecharTeclado()
                        } else {
                            list[i].error = "Erro de validação"
                            view.findViewById<Button>(R.id.digitarCodbarDialogContinuar).isEnabled = false
                         }
                    }
                }
            })
        }

        // Cancel only dismisses the sheet. Each call builds a new view, so typed blocks are not
        // kept for the next opening.
        view.findViewById<Button>(R.id.digitarCodbarDialogCancelar).setOnClickListener {
            dialog.dismiss()
        }

        // With cancel disabled, the sheet closes only through the cancel button or a continue that
        // accepts a 48-character code.
        dialog.setCancelable(false)
        dialog.setContentView(view)
        dialog.show()

    }

    // Picks the target screen from pType. "3" opens PagarComDinheiro, "4" opens PagarComPix, and
    // any other value, for example "1", keeps the default CodigoDeBarrasLido. Every target
    // receives the code as "barCode" and the type as "tipoPagamento".
    private fun gotoWindowPagar(activity: EscolherComoPagar, strCodbar: String, pType: String) {

        LogManager.log("CODBAR DIGITADO: $strCodbar", TAG, applicationContext)

        // Enviar o código digitado para validação e pagamento
        var irParaPagar = Intent(activity, CodigoDeBarrasLido::class.java)

        if (pType == "3") {
            Log.i("EscolherComoPagarG", "dinheiro")
            LogManager.log("gotoWindowPagar: dinheiro", TAG, applicationContext)
            irParaPagar = Intent(activity, PagarComDinheiro::class.java)
        } else if (pType == "4") {
            LogManager.log("gotoWindowPagar: PIX", TAG, applicationContext)
            // Ir para pagamento via Pix - PAX
            irParaPagar = Intent(activity, PagarComPix::class.java)
        }

        irParaPagar.putExtra("barCode", strCodbar)
        irParaPagar.putExtra("tipoPagamento", pType)
        activity.startActivity(irParaPagar)

    }

    @SuppressLint("ResourceAsColor")
    private fun openDialogPagarSemFatura(activity: EscolherComoPagar, tipoPagamento: String) {

        val view = activity.layoutInflater.inflate(R.layout.dialog_semfatura_cesan, null)

        val dialog = BottomSheetDialog(activity)
        // setando os dados no dialog

        if (!DadosGlobais.init(this).getDadoShared("consultaCesanCpf").isNullOrEmpty()) {
            // Campo de texto para CPF
            view.findViewById<TextView>(R.id.semFaturaCesanCpf).text =
                DadosGlobais.init(this).getDadoShared("consultaCesanCpf")
            // Campo de texto para Matricula
            view.findViewById<TextView>(R.id.semFaturaCesanMatricula).text =
                DadosGlobais.init(this).getDadoShared("consultaCesanMatricula")
        } else {
            // Campo de texto para CPF
            view.findViewById<TextView>(R.id.semFaturaCesanCpf).text =
                CPFUtil.removerPontos(DadosGlobais.init(this).getDadoShared("cpf").toString())
        }

        // Both fields must be non-empty. If either is empty, the click does nothing and shows no
        // message.
        view.findViewById<Button>(R.id.btnSemFaturaConsultaCesan).setOnClickListener {

            val inputCesanCpf = view.findViewById<TextView>(R.id.semFaturaCesanCpf).text
            val inputCesanMatricula = view.findViewById<TextView>(R.id.semFaturaCesanMatricula).text

            if ((inputCesanCpf.isNotEmpty()) && (inputCesanMatricula.isNotEmpty())) {

                // The lateinit members are set here, before consultarFaturasCesan reads them. Any
                // other path into consultarFaturasCesan would throw
                // UninitializedPropertyAccessException.
                semFaturaCesanCpf = view.findViewById(R.id.semFaturaCesanCpf)
                semFaturaCesanMatricula = view.findViewById(R.id.semFaturaCesanMatricula)
                btnSemFaturaConsultaCesan = view.findViewById(R.id.btnSemFaturaConsultaCesan)

                consultarFaturasCesan(activity, inputCesanCpf, inputCesanMatricula)
             }
        }

        // Cancel clears and unlocks both fields and the search button before dismissing. This
        // undoes the lock that a query leaves in place after a successful answer.
        view.findViewById<Button>(R.id.dialogSemFaturaCancelar).setOnClickListener {
            view.findViewById<TextView>(R.id.semFaturaCesanCpf).text = ""
            view.findViewById<TextView>(R.id.semFaturaCesanCpf).isEnabled = true
            view.findViewById<TextView>(R.id.semFaturaCesanMatricula).text = ""
            view.findViewById<TextView>(R.id.semFaturaCesanMatricula).isEnabled = true
            view.findViewById<Button>(R.id.btnSemFaturaConsultaCesan).isEnabled = true
            dialog.dismiss()
        }

        dialog.setCancelable(false)
        dialog.setContentView(view)
        dialog.show()

    }

    // Sends one query and handles it through two callbacks: success for a parsed response, error
    // for a failed request. Both callbacks dismiss the progress dialog kept in the member.
    private fun consultarFaturasCesan(
        activity: EscolherComoPagar,
        inputCesanCpf: CharSequence,
        inputCesanMatricula: CharSequence
    ) {

        // Stored in the member so both response callbacks can dismiss it.
        dialog = ProgressDialog(this)
        dialog!!.setTitle("")
        dialog!!.setMessage("Buscando...")
        dialog!!.setCancelable(false)
        dialog!!.show()

        // The inputs stay locked for the request. They are unlocked when the answer has no data
        // array, and unlocked and cleared from the confirm button of an error alert.
        semFaturaCesanCpf.isEnabled = false
        semFaturaCesanMatricula.isEnabled = false
        btnSemFaturaConsultaCesan.isEnabled = false

        val serialPax = DadosGlobais.init(this).getDadoShared("serialPax")

        LogManager.log("consultarFaturasCesan", TAG, applicationContext)
        LogManager.log("consultaFaturaCpf: $inputCesanCpf", TAG, applicationContext)
        LogManager.log(
            "consultaFaturaMatricula: $inputCesanMatricula",
            TAG,
            applicationContext
        )

        // The request puts the CPF under "apiCallOptions" and the matricula under
        // "apiCallOptionsValue", together with the fixed call name and the stored "serialPax".
        val requestData = JSONObject()
        requestData.put("apiCall", "apiCesan")
        requestData.put("apiCallOptions", inputCesanCpf)
        requestData.put("apiCallOptionsValue", inputCesanMatricula)
        requestData.put("serialPax", serialPax)

        apiManager.consultaFaturaCesan(requestData, { response ->
            try {
                Log.i("consultarFaturasCesan", "Response: $response")

                // optJSONObject and optJSONArray return null instead of throwing. So a response
                // without "message", or a message without "data", reaches the else branch instead
                // of the catch.
                val message = response.optJSONObject("message")
                val dados = message?.optJSONArray("data")

                // The progress dialog is dismissed whatever the data array holds, or when it is
                // missing.
                dialog!!.dismiss()
                // Any "data" array counts as a result, including an empty one. For example,
                // "data": [] still saves the inputs and opens ListFaturasCesan with the string
                // "[]". On this path the inputs stay disabled until the sheet's cancel is pressed.
                if (dados != null) {
                    for (i in 0 until dados.length()) {
                        val dado = dados.getJSONObject(i)

                    }
                    // Saving the pair is what makes openDialogPagarSemFatura refill both fields
                    // the next time it opens.
                    DadosGlobais.init(this)
                        .gravarDadoShared("consultaCesanCpf", inputCesanCpf.toString())
                    DadosGlobais.init(this)
                        .gravarDadoShared("consultaCesanMatricula", inputCesanMatricula.toString())

                    val irParaValidar = Intent(activity, ListFaturasCesan::class.java)
                    irParaValidar.putExtra("tipoPagamento", tipoPagamento)
                    irParaValidar.putExtra("dados", dados.toString())
                    activity.startActivity(irParaValidar)

                } else {
                    // With no data array, the inputs are unlocked but keep their text, so the user
                    // can correct them and search again.
                    Log.i("consultarFaturasCesan", "VAZIO")
                    semFaturaCesanCpf.isEnabled = true
                    semFaturaCesanMatricula.isEnabled = true
                    btnSemFaturaConsultaCesan.isEnabled = true
                }
            } catch (e: Exception) {
                // Um erro inesperado aconteceu
                Log.i("consultarFaturasCesan", "Exception ACC: $e")
                // An exception while handling the response dismisses the progress dialog but
                // leaves the inputs and the search button disabled.
                dialog!!.dismiss()
            }
        }, { error ->

            dialog!!.dismiss()

            // Without a network response, for example when no HTTP answer arrived, the status is
            // -1 and there is no body. That case falls to the generic alert.
            val statusCode = error.networkResponse?.statusCode ?: -1
            val responseData = error.networkResponse?.data

            // Verificar se responseData não é nulo ou vazio
            if (responseData != null && responseData.isNotEmpty()) {
                try {
                    val responseBody = String(responseData, Charsets.UTF_8)
                    // The body must be JSON with a "message" string. For example, {"message":"x"}
                    // shows "x". A body that is not JSON, or one without "message" (getString
                    // throws), ends in the generic alert instead.
                    val response = JSONObject(responseBody)

                    val sweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Ops")
                        .setContentText(response.getString("message"))
                        .setConfirmText("Ok")
                        .setConfirmClickListener { dialog ->
                            dialog.dismiss()
                            // Closing the alert unlocks and clears both fields. This differs from
                            // the no-data path, which keeps the text.
                            semFaturaCesanCpf.isEnabled = true
                            semFaturaCesanCpf.text = ""
                            semFaturaCesanMatricula.isEnabled = true
                            semFaturaCesanMatricula.text = ""
                            btnSemFaturaConsultaCesan.isEnabled = true
                        }

                    sweetAlertDialog.show()
                    Log.i("consultarFaturasCesan[]","$statusCode - $response")

                } catch (e: JSONException) {
                    // Tratar o erro de criação do JSONObject
                    Log.e("consultarFaturasCesan", "Erro ao criar JSONObject: $e")

                    // Exibir uma mensagem de erro genérica
                    val sweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Ops")
                        .setContentText("Ocorreu um erro inesperado. Tente novamente mais tarde.")
                        .setConfirmText("Ok")
                        .setConfirmClickListener { dialog ->
                            dialog.dismiss()
                            semFaturaCesanCpf.isEnabled = true
                            semFaturaCesanCpf.text = ""
                            semFaturaCesanMatricula.isEnabled = true
                            semFaturaCesanMatricula.text = ""
                            btnSemFaturaConsultaCesan.isEnabled = true
                        }

                    sweetAlertDialog.show()
                }
            } else {
                // Tratar o caso em que a resposta de erro está vazia ou nula
                Log.e("consultarFaturasCesan", "Resposta de erro vazia ou nula")

                // Exibir uma mensagem de erro genérica
                val sweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Ops")
                    .setContentText("Ocorreu um erro inesperado. Tente novamente mais tarde.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener { dialog ->
                        dialog.dismiss()
                        semFaturaCesanCpf.isEnabled = true
                        semFaturaCesanCpf.text = ""
                        semFaturaCesanMatricula.isEnabled = true
                        semFaturaCesanMatricula.text = ""
                        btnSemFaturaConsultaCesan.isEnabled = true
                    }

                sweetAlertDialog.show()
            }
            // Runs after every error branch, including the one that showed the server's message.
            Log.i("consultarFaturasCesan[]","$statusCode - Resposta de erro vazia ou nula")

        }
        )
    }

    companion object {
        /**
         * The "continuar" click of the typed-barcode sheet, called by EscolherComoPagarClickListener.
         */
        @JvmStatic
        fun continuarCodigoDigitado(
            editText1: EditText, editText2: EditText, editText3: EditText, editText4: EditText,
            activity: EscolherComoPagar, dialog: BottomSheetDialog,
            escolherComoPagar: EscolherComoPagar, pType: String, v: View
        ) {
            // The four fields are passed separately by the click listener and are regrouped here
            // in display order.
            val list = listOf(editText1, editText2, editText3, editText4)

            // Concatenar os resultados dos campos do array de EditText
            val codigoBarras = "${list[0].text}${list[1].text}${list[2].text}${list[3].text}"

            // Four blocks of 12 give 48. For example, three full blocks plus 11 characters in the
            // last gives 47, which shows the alert and leaves the sheet open for editing. Only the
            // length is checked here, not the content.
            if (codigoBarras.length != 48) {

                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Ops!")
                builder.setMessage("O código de barras não está correto.")
                builder.setPositiveButton("Ok") { dialogInterface, which ->
                    dialogInterface.dismiss()
                }

                val showAlertDialog = builder.create()
                showAlertDialog.setCanceledOnTouchOutside(false)
                showAlertDialog.show()

            } else {
                // The sheet is closed before navigating, so returning to this activity does not
                // bring the finished sheet back.
                dialog.dismiss()
                escolherComoPagar.gotoWindowPagar(activity, codigoBarras, pType)
            }
        }
    }
}
