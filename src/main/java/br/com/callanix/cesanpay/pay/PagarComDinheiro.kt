/*
 * Runs a cash payment for a barcode whose validated line starts with "8" and has 48 characters,
 * from checking the line through to handing the server reply to ImpressaoFinal. onCreate validates
 * the line, fills the screen and starts a chain of calls: getToken logs in, checkCodBar asks the
 * server whether the bill may be paid this way, and only then is the pay button shown. The button
 * opens a PIN sheet in pagar, and a matching PIN sends the payment. One ProgressDialog created in
 * getToken is shared by all later steps, and messageError ends every failure path.
 */
package br.com.callanix.cesanpay.pay

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.choices.TipoPagamento
import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.CustomTypefaceSpan
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.commons.Mask
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.LocationHelper
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.data.pax_serial
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.print.ImpressaoFinal

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONObject

/**
 * Declared at file level, so one value is shared by every instance of this activity; each onCreate
 * assigns a new ApiManager before getToken, checkCodBar or pagar use it.
 */
private lateinit var apiManager: ApiManager

/**
 * Classe responsável pelo processamento de pagamentos utilizando dinheiro.
 *
 * A classe PagarComDinheiro gerencia o fluxo de pagamento desde a leitura do código de barras
 * até a confirmação do pagamento e impressão do comprovante.
 *
 * @property textCodBar String armazena o código de barras processado
 * @property valor Double armazena o valor total a ser pago
 * @property tipoPagamento String indica o tipo de pagamento selecionado
 * @property latitude String armazena a latitude da localização atual
 * @property longitude String armazena a longitude da localização atual
 * @property cpfSelected String armazena o CPF do usuário para identificação
 * @property dialog ProgressDialog diálogo de progresso exibido durante operações assíncronas
 * @property TAG String identificador para logs e depuração
 */
class PagarComDinheiro : AppCompatActivity() {

    /**
     * Read from the shared "cpf" entry once the barcode passes its checks, and sent as "cpfConta"
     * in the payment body.
     */
    private var cpfSelected: String? = null

    /**
     * Inicializa a atividade e configura a interface do usuário para pagamento em dinheiro.
     * Verifica o tipo de código de barras, configura botões e inicia processos necessários.
     *
     * @param savedInstanceState Bundle contendo o estado salvo da atividade, se houver
     */
    @SuppressLint("MissingInflatedId", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagar_com_dinheiro)

        val context: Context = this

        // The location arrives asynchronously and may come after the payment is sent, in which
        // case latitude and longitude are still null.
        LocationHelper(context).fetchLocation(object : LocationHelper.LocationListener {
            override fun onLocationFetched(location: Location) {
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
                Log.d(TAG, "Latitude: $latitude, Longitude: $longitude")
            }

            override fun onLocationFetchFailed(error: String) {
                Log.e(TAG, "Erro ao obter localização: $error")
            }
        })

        apiManager = ApiManager(context)

        //fontes usadas
        supportActionBar?.let { actionBar ->
            val appbarNome = "$APP_NAME - Pagar com dinheiro"
            val appFont = ResourcesCompat.getFont(context, R.font.robotocondensedregular)
            val spannableAppBar = SpannableString(appbarNome).apply {
                setSpan(
                    CustomTypefaceSpan(appFont),
                    0,
                    appbarNome.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            actionBar.title = spannableAppBar
        }

        DadosGlobais.init(context).debugChaves()

        // If the extra is missing, Kotlin's toString on null gives the text "null", not an empty
        // string.
        val receivedCodBar = intent.getStringExtra("barCode").toString()
        tipoPagamento = DadosGlobais.init(context).getDadoShared("tipoPagamento")
        val validatedCodBar = BarcodeFunctions.validaCodBar(receivedCodBar)

        Log.i(TAG, "tipoPagamento: $tipoPagamento")
        Log.i(TAG, "receivedCodBar: $receivedCodBar - ${receivedCodBar.length}")
        Log.i(TAG, "validatedCodBar: $validatedCodBar - ${validatedCodBar.length}")

        // The prefix is checked first, so a line that fails both checks shows only the
        // consumer-bill message. A line starting with "8" but 47 characters long shows the second
        // message ending in "(47)". Both cases leave the screen through messageError with exit
        // set.
        if (!validatedCodBar.subSequence(0, 1).equals("8")) {
            messageError(context, "Somente é permitido Contas de Consumo.", true)
            return
        }else if(validatedCodBar.length != 48){
            messageError(context, "Ocorreu um problema ao processar o código de barras, tente novamente (${validatedCodBar.length}).", true)
            return
        }

        // Assigned only after both checks pass, so the later textCodBar!! calls see a 48-character
        // line.
        textCodBar = validatedCodBar

        cpfSelected = DadosGlobais.init(context).getDadoShared("cpf")

        val partsCodBar = BarcodeFunctions.getPartsCodBar(textCodBar!!)
        val valores = BarcodeFunctions.getValorBarcode(textCodBar!!)

        // getValorBarcode gives two forms of the amount: index 0 is the text shown after "R$", and
        // index 1 is parsed as the Double that is sent as "valorTotal".
        valor = valores[1].toDouble()
        findViewById<TextView>(R.id.textViewValor).text = "R$ ${valores[0]}"
        findViewById<TextView>(R.id.textViewCampo1).text = partsCodBar[0]
        findViewById<TextView>(R.id.textViewCampo2).text = partsCodBar[1]
        findViewById<TextView>(R.id.textViewCampo3).text = partsCodBar[2]
        findViewById<TextView>(R.id.textViewCampo4).text = partsCodBar[3]

        // The button is made visible only by checkCodBar, after the server approves the bill for
        // cash.
        findViewById<Button>(R.id.buttonPagarComDinheiro).setOnClickListener {
            pagar(this)
        }

        // Called last so the fields are filled before the progress dialog covers the screen during
        // the login and barcode check.
        getToken()

    }

    /**
     * Opens a bottom sheet asking for the operator PIN, and sends the payment only when it matches
     * the stored "passAuth" value.
     */
    private fun pagar(activity: PagarComDinheiro){

        val view = activity.layoutInflater.inflate(R.layout.digitar_contrasenha, null)
        val et = view.findViewById<EditText>(R.id.editPassToCheck)
        et.addTextChangedListener(Mask.mask("####", et))

        val mgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the soft keyboard open so the PIN can be typed at once in the sheet.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        et.requestFocus()

        //Mostrar o teclado do sistema operacional

        val dialogBottomSheet = BottomSheetDialog(activity)
        view.findViewById<Button>(R.id.btnCheckPassword).setOnClickListener {

            // Both sides are compared as integers, so leading zeros do not matter. For example,
            // typed "0123" becomes 123 and equals a stored "123". Text that is not a number gives
            // null, which never equals an Int.
            val passAuth = view.findViewById<EditText>(R.id.editPassToCheck).text.trim().toString().toIntOrNull()
            val passAuthAPP = DadosGlobais.init(activity).getDadoShared("passAuth").toString().trim().toInt()

            if(et.text.isNotEmpty() && passAuth == passAuthAPP) {

                // The sheet is closed before the request starts, so a failed payment does not
                // bring the PIN prompt back.
                dialogBottomSheet.dismiss()

                LogManager.log("CampoPassOk", TAG, applicationContext)
                LogManager.log("codBar: $textCodBar", TAG, applicationContext)
                LogManager.log("cpfConta: $cpfSelected", TAG, applicationContext)
                LogManager.log("valorTotal: $valor", TAG, applicationContext)

                val jsonSend = JSONObject()
                jsonSend.put("codBar", textCodBar.toString())
                jsonSend.put("cpfConta", cpfSelected.toString())
                jsonSend.put("valorTotal", valor.toString())
                jsonSend.put("serialPax", pax_serial)
                // JSONObject.put with a null value removes the key, so "lat" and "lng" are missing
                // when the location has not arrived yet.
                jsonSend.put("lat", latitude)
                jsonSend.put("lng", longitude)

                Log.i(TAG, "jsonSend: $jsonSend")
                // Reuses the dialog built in getToken; pagar can only be reached after getToken
                // has created it.
                dialog!!.setTitle("")
                dialog!!.setMessage("Aguarde...")
                dialog!!.setCancelable(false)
                dialog!!.show()
                apiManager.pagarCash(
                    jsonSend,
                    { response ->
                        try {
                            LogManager.log("Pagamento OK", TAG, applicationContext)
                            Log.i(TAG, "ResponseRecibo: $response")

                            // Success is judged by the "status" field in the body, not only by the
                            // callback firing. Any other value shows the server message and
                            // returns to TipoPagamento.
                            val status = response.getInt("status")
                            if (status != 200) {

                                val msg = response.getString("message")
                                LogManager.log("Erro: $msg", TAG, applicationContext)
                                messageError(this, msg, true)

                            } else {

                                dialog!!.hide()
                                // CLEAR_TOP together with the whole response text lets the receipt
                                // screen print from the server reply.
                                val intent = Intent(applicationContext, ImpressaoFinal::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("tipoPagamento", tipoPagamento)
                                intent.putExtra("retorno", response.toString())
                                startActivity(intent)

                            }
                        }catch (e: Exception){
                            // A parsing failure here only hides the dialog and logs. No message is
                            // shown, and the user stays on this screen.
                            LogManager.log("Erro Pagamento: ${e.message}", TAG, applicationContext)
                            Log.i(TAG, "[1] Exception ACC: $e")
                            dialog!!.hide()
                        }
                    },
                    {
                        LogManager.log("Erro Pagamento: $it", TAG, applicationContext)
                        dialog!!.hide()
                        Log.i(TAG, "[2] Exception ACC: ${it}")
                        // Exit is false, so after a transport error the user stays here and can
                        // press the pay button again.
                        messageError(this, it, false)
                    }
                )

            }else{
                // On a wrong PIN the sheet stays open, the field is cleared and the keyboard is
                // forced again, so the user can retry right away.
                SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("A senha não confere!")
                    .show()
                et.setText("")
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                et.requestFocus()

            }

        }

        // Not cancelable, so back and outside touches do not close it; only a matching PIN
        // dismisses it.
        dialogBottomSheet.setCancelable(false)
        dialogBottomSheet.setContentView(view)

        dialogBottomSheet.show()

    }

    private fun getToken(){

        // Creates the ProgressDialog that checkCodBar, pagar and messageError all use later; it
        // stays showing until checkCodBar finishes.
        dialog = ProgressDialog(this@PagarComDinheiro)
        dialog!!.setTitle("")
        dialog!!.setMessage("Aguarde...")
        dialog!!.setCancelable(false)
        dialog!!.show()

        val jsonSend = JSONObject()
        jsonSend.put("username", API_USERNAME)
        jsonSend.put("password", API_PASSWORD)

        apiManager.auth(
            jsonSend,
            { response ->

                // O corpo da resposta traz o token de acesso, por isso só o status vai para o log
                Log.i(TAG, "Response status: ${response.optInt("status")}")

                val status = response.getInt("status")
                if (status != 200) {

                    dialog!!.hide()
                    messageError(this, response.getString("message"), true)

                } else {

                    val accessToken = response.getString("access_token")
                    // The token is stored in the shared pax_auth value, and only then is the
                    // barcode checked, so checkCodBar runs only after a successful login.
                    pax_auth = accessToken

                    checkCodBar()

                }
            },
            {
                dialog!!.hide()
                messageError(this, it, false)
            }
        )
    }

    private fun checkCodBar(){

        // Keeps the same dialog on screen and only changes its text between the login and the
        // barcode check.
        dialog!!.setMessage("Verificando código de barras...")

        val jsonSend = JSONObject()
        jsonSend.put("linha", textCodBar.toString())

        apiManager.checkCodbar(
            jsonSend,
            { response ->
                try {

                    Log.i(TAG, "checkCodBar: $response")

                    val status = response.getInt("status")
                    if (status != 200) {

                        dialog!!.hide()
                        val erro = response.getString("message")
                        messageError(this, erro, true)

                    } else {

                        // "data" arrives as a JSON string inside the response, so it is parsed a
                        // second time. isPos and isPosCash are read as strings, while isPago is
                        // read as an int.
                        val data = response.getString("data")
                        val jbData = JSONObject(data)

                        val isPos = jbData.getString("isPos")
                        val isPosCash = jbData.getString("isPosCash")
                        val isPago = jbData.getInt("isPago")

                        // The checks run in order. isPago 1 shows the already-paid message
                        // whatever the flags say. With isPago 0, isPos "1" and isPosCash "1", the
                        // button is shown. With isPago 0 and isPosCash "0", the bill is rejected
                        // and the screen exits.
                        if(isPago > 0) {

                            dialog!!.hide()
                            messageError(this, "Esta fatura consta como paga em nosso sistema.", true )
                        }
                        else if(isPos.equals("1") && isPosCash.equals("1")) {

                            val buttonPagarComDinheiro = findViewById<Button>(R.id.buttonPagarComDinheiro)
                            buttonPagarComDinheiro.visibility = View.VISIBLE

                        }else{
                            messageError(this,"Esta fatura não pode ser paga por esse meio, tente novamente.", true )
                        }
                        // Hides the dialog on every branch, including the one that only reveals
                        // the button.
                        dialog!!.hide()
                    }
                }catch (e: Exception){

                    Log.i(TAG, "[1] Exception ACC: $e")

                    LogManager.log("apiManager.checkCodbar.onSuccess: ${e.message}", TAG, applicationContext)

                    // Unlike a server refusal, a local failure does not exit, so the user stays on
                    // the screen.
                    messageError(this,"Falha de comunicação ao validar o código de barras, tente novamente.", false)

                    dialog!!.hide()

                }


            },
            {
                Log.i(TAG, "[x] Volley error ACC: $it")

                LogManager.log("apiManager.checkCodbar.onError: ${it.message}", TAG, applicationContext)

                messageError(this,"Falha de comunicação ao validar o código de barras, tente novamente.", false)

                dialog!!.hide()
            }

        )

    }

    /**
     * Hides any progress dialog and shows a blocking alert. When isExit is true, pressing Ok
     * returns to TipoPagamento with CLEAR_TOP.
     */
    fun messageError(context: Context, inMessage: String, isExit: Boolean) {

        dialog?.hide()

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Ops!")
        builder.setMessage(inMessage)
        // The lambda's dialog is the alert itself, shadowing the ProgressDialog field.
        builder.setPositiveButton("Ok") { dialog, _ ->

            dialog.dismiss()

            if (isExit) {
                val intent = Intent(context, TipoPagamento::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)

            }

        }

        // This local AlertDialog shadows the field, so the shared ProgressDialog is left as it is.
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        dialog.show()
    }

    /**
     * Dismisses the progress dialog when the activity is no longer visible, so it is not left
     * attached to a stopped activity.
     */
    override fun onStop() {
        super.onStop()
        dialog?.dismiss()
    }

    var dialog: ProgressDialog? = null
    /**
     * Read from the shared "tipoPagamento" entry in onCreate and forwarded unchanged to
     * ImpressaoFinal.
     */
    var tipoPagamento:String? = null
    private var textCodBar: String? = null
    /**
     * Set from index 1 of getValorBarcode in onCreate, and sent as text in the payment body.
     */
    private var valor: Double? = null
    /**
     * Written only by the location callback, so these fields keep null until a location arrives.
     */
    private  var latitude: String? = null
    private  var longitude: String? = null
    val TAG = "PagarComDinheiro"

}
