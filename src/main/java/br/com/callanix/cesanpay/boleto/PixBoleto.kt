/*
 * Shows a boleto and pays it with a Pix charge on the payment terminal, then records the outcome
 * on the server. onCreate calls getToken, which authenticates, stores the token in the shared
 * pax_auth and looks up the boleto. montaResponse then displays it, adds the Pix fee and shows the
 * pay button. pagar registers a callback on TransactionProvider and starts the charge.
 * executarRequisicao posts either outcome, retries a successful charge's record up to five times
 * and opens ImpressaoFinal with the reply. Lookup failures offer a retry from getToken.
 */
package br.com.callanix.cesanpay.boleto

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.choices.EscolherComoPagar
import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.CustomTypefaceSpan
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.print.ImpressaoFinal
import br.com.ralvelio.a900.callbacks.TransactionCallback
import br.com.ralvelio.a900.enums.Error
import br.com.ralvelio.a900.providers.TransactionProvider
import br.com.ralvelio.a900.root.RalvelioSdk
import br.com.ralvelio.a900.vo.TransactionData

import cn.pedant.SweetAlert.SweetAlertDialog

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Top-level property, so a single ApiManager is shared across the package. PixBoleto.onCreate
 * assigns it, and reading it before any assignment throws UninitializedPropertyAccessException.
 */
lateinit var apiManager: ApiManager

class PixBoleto : AppCompatActivity() {

    /**
     * Progress dialog for getToken; a new one is created on every call, and onStop dismisses it.
     */
    var dialog: ProgressDialog? = null
    private var receivedCodBar: String? = null
    private var textCodBar: String? = null
    private var strParcelas: String? = null
    private var cpfSelected: String? = null
    private var tipoPagamento: String? = null
    private val TAG = "PixBoleto"
    /**
     * Boleto id from dados.id, sent back as idResponse in both payment records.
     */
    private var idResponse: Int? = null
    private var valor: Double? = null
    private var lat: String? = null
    private var lng: String? = null
    /**
     * Pix fee parsed from the reply's parcelas field and reported as taxaParcela.
     */
    private var tarifaPix: Double? = null
    /**
     * Boleto value plus the fee: the amount charged on the terminal and reported as valorTotal.
     */
    private var valorComTaxa: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pix_boleto)

        // Obter o ActionBar atual
        val actionBar = supportActionBar
        // The title is wrapped in a span so the whole text uses the bundled condensed font; with
        // no action bar, nothing is set.
        if (actionBar != null) {
            val actionBarTitle = "$APP_NAME - Pagar com PIX"

            // Obter a fonte personalizada
            val typeface: Typeface? =
                ResourcesCompat.getFont(this, R.font.robotocondensedregular)

            // Aplicar a fonte ao título
            val spannableString = SpannableString(actionBarTitle)
            val typefaceSpan = CustomTypefaceSpan(typeface)
            spannableString.setSpan(
                typefaceSpan,
                0,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Definir o título personalizado no ActionBar
            actionBar.title = spannableString
        }

        // A missing extra makes toString() on null yield the text "null", which is then sent as
        // the barcode.
        receivedCodBar = intent.getStringExtra("barCode").toString()
        tipoPagamento = DadosGlobais.init(this).getDadoShared("tipoPagamento")

        textCodBar = receivedCodBar
        cpfSelected = DadosGlobais.init(this).getDadoShared("cpf")
        // Assigns the top-level apiManager, which every request in this class uses.
        apiManager = ApiManager(this)

        findViewById<Button>(R.id.buttonBoletoPagarPix).setOnClickListener {
            pagar()
        }

        // The lookup starts at once. The pay button is wired now, but montaResponse is what makes
        // it visible.
        getToken()
    }


    /**
     * Starts the Pix charge for valorComTaxa on the terminal. The callback is set on the shared
     * TransactionProvider before the transaction starts, so the result reaches this activity.
     * Success posts a record with statusAuth AA, the authorization code and NSU. Failure posts one
     * with AN, empty codes and the trimmed error message. Both records mark one installment and
     * zero interest.
     */
    private fun pagar() {


        LogManager.log("tipoPagamento: $tipoPagamento", TAG, applicationContext)
        LogManager.log("valorComTaxa: $valorComTaxa", TAG, applicationContext)
        LogManager.log("tarifaPix: $tarifaPix", TAG, applicationContext)
        LogManager.log("valor: $valor", TAG, applicationContext)
        LogManager.log("barCode: $textCodBar", TAG, applicationContext)
        LogManager.log("cpfSelected: $cpfSelected", TAG, applicationContext)

        val transactionProvider = TransactionProvider.getInstance()

        transactionProvider.setCallback(object : TransactionCallback {

            override fun onSuccess(transactionData: TransactionData?) {

                Log.i("PagarComPixSuccess", transactionData.toString())

                Log.i("transactionProvider", "Transaction success");
                Log.i("transactionProvider authorizationCode", "${transactionData?.authorizationCode}");
                Log.i("transactionProvider billPaymentAuthentication", "${transactionData?.billPaymentAuthentication}");
                Log.i("transactionProvider billPaymentPaymentNSU", "${transactionData?.billPaymentPaymentNSU}");
                Log.i("transactionProvider extraData", "${transactionData?.extraData}");
                Log.i("transactionProvider nsuAcquirer", "${transactionData?.nsuAcquirer}");
                Log.i("transactionProvider nsuHost", "${transactionData?.nsuHost}");
                Log.i("transactionProvider nsuRalvelio", "${transactionData?.nsuRalvelio}");
                Log.i("transactionProvider nsuTerminal", "${transactionData?.nsuTerminal}");

                val jsonSend = JSONObject()
                jsonSend.put("idResponse", idResponse.toString())
                jsonSend.put("codBar", textCodBar.toString())
                jsonSend.put("codAutorizacao", transactionData?.authorizationCode.toString())
                // The terminal's nsuRalvelio value is sent under the key nsuTipagos.
                jsonSend.put("nsuTipagos", transactionData?.nsuRalvelio.toString())
                jsonSend.put("creditCard", "")
                jsonSend.put("parcelas", "1")
                jsonSend.put("statusAuth", "AA")
                jsonSend.put("taxaParcela", tarifaPix.toString())
                jsonSend.put("bandeira", "")
                jsonSend.put("cpfConta", cpfSelected.toString())
                jsonSend.put("valorTotal", valorComTaxa.toString())
                jsonSend.put("valorJuros", "0")
                jsonSend.put("tipoPagamento", tipoPagamento)
                // serialPax identifies the terminal by the serial number the SDK reports.
                jsonSend.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))
                Log.i(TAG, jsonSend.toString())

                // false marks a completed charge: its record is retried on failure, and the reply
                // leads to the receipt screen.
                gerarComprovante(jsonSend, false
                )

            }

            override fun onError(error: Error?, message: String?) {
                Log.i("TESTE", "Transaction error: $message")
                Log.i("TESTE", "Transaction error p0: $error")
                Log.i("TESTE", "Transaction error p1: $message")

                val jsonSend = JSONObject()
                jsonSend.put("idResponse", idResponse.toString())
                jsonSend.put("codBar", textCodBar.toString())
                jsonSend.put("codAutorizacao", "")
                jsonSend.put("nsuTipagos","")
                jsonSend.put("creditCard", "")
                jsonSend.put("parcelas", "1")
                jsonSend.put("statusAuth", "AN")
                jsonSend.put("taxaParcela", tarifaPix.toString())
                jsonSend.put("bandeira", "")
                jsonSend.put("cpfConta", cpfSelected.toString())
                jsonSend.put("valorTotal", valorComTaxa.toString())
                jsonSend.put("valorJuros", "0")
                jsonSend.put("tipoPagamento", tipoPagamento)
                jsonSend.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))
                jsonSend.put("message", message?.trim())
                Log.i(TAG, jsonSend.toString())

                // true marks a failed charge: its record is posted once, and any reply only closes
                // the progress dialog.
                gerarComprovante(jsonSend, true)

            }

        })

        // valorComTaxa is set in montaResponse, the same step that shows the pay button. Going
        // through the Double's text keeps the decimal value, e.g. 102.5 stays 102.5 instead of the
        // long binary expansion BigDecimal(Double) would give.
        val requestedValue = valorComTaxa!!
        val value = BigDecimal(requestedValue.toString())

        transactionProvider.startPixTransactionWithAmount(this,value)



    }

    /**
     * The progress dialog shown here stays up across all retries, and executarRequisicao dismisses
     * it on the final answer.
     */
    private fun gerarComprovante(jsonSend: JSONObject, isError: Boolean) {

        val pDialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
        pDialog.setTitleText("Aguarde")
        pDialog.show()

        executarRequisicao(jsonSend, isError, pDialog)
    }

    /**
     * Posts the payment record and handles the reply. tentativa counts earlier failures, so with
     * the default of five, a completed charge's record is sent at most five times. For example, a
     * failure at tentativa 4 gives 4 + 1 = 5, which is not below 5, so the error dialog appears
     * instead of another call. For an error record, a reply of either kind only dismisses the
     * dialog.
     */
    private fun executarRequisicao(
        jsonSend: JSONObject,
        isError: Boolean,
        pDialog: SweetAlertDialog,
        tentativa: Int = 0,
        maxTentativas: Int = 5
    ) {
        apiManager.enviarPagamentoBoleto(jsonSend,
            { response ->
                Log.i(TAG, "ResponseRecibo: $response")
                if (!isError) {
                    pDialog.dismiss()
                    // The receipt screen gets the raw server reply as retorno and isBoleto as the
                    // string "true"; reciboLoja is left empty.
                    val intent = Intent(
                        applicationContext,
                        ImpressaoFinal::class.java
                    )
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("tipoPagamento", tipoPagamento)
                    intent.putExtra("reciboLoja", "")
                    intent.putExtra("isBoleto", "true")
                    intent.putExtra("retorno", response.toString())
                    startActivity(intent)
                } else {
                    pDialog.dismiss()
                }
            },
            { error ->
                Log.i(TAG, "ResponseReciboError: $error")
                LogManager.log("ResponseReciboError: $error", TAG, applicationContext)

                if (!isError) {
                    if (tentativa + 1 < maxTentativas) {
                        Log.i(TAG, "Tentativa ${tentativa + 1} de $maxTentativas. Tentando novamente...")
                        // The same pDialog is passed along, so the user sees one continuous wait
                        // across attempts.
                        executarRequisicao(jsonSend, isError, pDialog, tentativa + 1, maxTentativas)
                    } else {
                        pDialog.dismiss()
                        Log.i(TAG, "Máximo de tentativas alcançado. Erro final: $error")
                        // After the last failure, messageError sends the user back to
                        // EscolherComoPagar without a receipt.
                        messageError("Erro ao gerar o comprovante.")
                    }
                } else {
                    pDialog.dismiss()
                }
            }
        )
    }


    /**
     * Authenticates with the configured API user, then looks up the boleto with the returned
     * token. Every callback path hides the progress dialog created here. A transport failure at
     * either step opens showRetryDialog, which calls this method again. An auth reply with a
     * status other than 200 only hides the dialog.
     */
    private fun getToken() {

        dialog = ProgressDialog(this@PixBoleto)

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
                // A resposta traz o access_token; registra só o status
                Log.i(TAG, "Response status: ${response.optInt("status")}")
                if (response.getInt("status") == 200) {
                    // pax_auth is shared at package level and also read by BoletoCD, so later
                    // requests from both screens use this token.
                    val accessToken = response.getString("access_token")

                    // Atualiza a variável global pax_auth
                    pax_auth = accessToken

                    // The lookup body matches BoletoCD's except that bandeira is empty.
                    val jsonSend = JSONObject()
                    jsonSend.put("codBar", receivedCodBar)
                    jsonSend.put("bandeira", "")
                    jsonSend.put("cpfConta", cpfSelected)
                    jsonSend.put("tipoPagamento", tipoPagamento)

                    apiManager.enviarPostComBearer(
                        pax_auth, jsonSend,
                        { response ->
                            dialog!!.hide()
                            montaResponse(response)
                            Log.i(TAG, response.toString())
                        },
                        { error ->
                            dialog!!.hide()
                            LogManager.log("enviarPostComBearerError: $error", TAG, applicationContext)
                            Log.e(TAG, "Erro: $error")
                            showRetryDialog()
                        }
                    )
                } else {
                    val message = response.getString("message")
                    dialog!!.hide()
                }
            },
            { error ->
                dialog!!.hide()
                showRetryDialog()
            }
        )
    }


    /**
     * Non-cancellable choice after a failed request. Retry restarts the whole sequence from
     * getToken, fetching a new token too, while cancel returns to EscolherComoPagar with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    fun showRetryDialog() {
        AlertDialog.Builder(this)
            .setTitle("Erro")
            .setMessage("Houve um erro ao processar o boleto. Deseja tentar novamente?")
            .setPositiveButton("Tentar novamente") { dialog, _ ->
                getToken()
            }
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(this, EscolherComoPagar::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            .setCancelable(false)
            .show()
    }


    /**
     * Fills the screen from the lookup reply. With status 200, a non-blank message shows a warning
     * and processing continues. Here the parcelas field is read as one decimal amount, the Pix
     * fee, not as an installment list. Any other status goes to messageError. Missing keys, or a
     * non-numeric valor or parcelas, throw.
     */
    fun montaResponse(response: JSONObject) {

        if (response.getInt("status") == 200) {

            val message = response.getString("message")

            if( message.isNotBlank() ) {
                SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Ops!")
                    .setContentText(message)
                    .setConfirmText("Ok")
                    .show()
            }

            val valor = response.getString("valor")
            val dados = response.getJSONObject("dados")
            val parcelas = response.getString("parcelas")

            // Kept for both payment records built in pagar.
            idResponse = dados.getInt("id");


            val line1 = dados.getString("linhaDigitavel1")
            val line2 = dados.getString("linhaDigitavel2")
            val vencimento = dados.getString("dataVencimento")

            findViewById<TextView>(R.id.cardBoletoText1Pix).text = line1
            findViewById<TextView>(R.id.cardBoletoText2Pix).text = line2
            findViewById<TextView>(R.id.textViewBoletoValorPix).text = "R$ ${BarcodeFunctions.formataValorBr(valor.toDouble())}"
            findViewById<TextView>(R.id.textViewBoletoTaxaPix).text = "R$ ${BarcodeFunctions.formataValorBr(parcelas.toDouble())}"
            findViewById<TextView>(R.id.textViewBoletoVencimentoPix).text = vencimento

            // For example, valor "100.00" and parcelas "2.50" give a total of 102.5. This total is
            // the amount charged by pagar(). Added in decimal, so the total has whole cents.
            val valorTotal = BigDecimal(valor).add(BigDecimal(parcelas)).toDouble()

            valorComTaxa = valorTotal
            // The fee is kept as a Double for the taxaParcela field of the payment record.
            tarifaPix = parcelas.toDouble()

            findViewById<TextView>(R.id.textResumoBoletoParcela).text = "Taxa: R$ ${BarcodeFunctions.formataValorBr(parcelas.toDouble())}" +
                    "\n" + "Valor Total: R$ ${BarcodeFunctions.formataValorBr(valorTotal)}"

            // pagar can run only after this point, because valorComTaxa is now set.
            findViewById<View>(R.id.buttonBoletoPagarPix).visibility = View.VISIBLE

        } else {
            val message = response.getString("message")
            messageError( message )
        }
    }


    /**
     * Modal error whose Ok button returns to EscolherComoPagar with FLAG_ACTIVITY_CLEAR_TOP;
     * touching outside the dialog does not close it.
     */
    fun messageError(inMessage: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Ops!")
        builder.setMessage(inMessage)
        builder.setPositiveButton("Ok", { dialog, whichButton ->

            val intent = Intent(
                this,
                EscolherComoPagar::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        })

        var alert: AlertDialog = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    override fun onStop() {
        Log.i(TAG, "onStop()")
        super.onStop()
        // Releases the progress dialog when the activity stops, because the request callbacks only
        // hide it.
        dialog?.dismiss()
    }

}
