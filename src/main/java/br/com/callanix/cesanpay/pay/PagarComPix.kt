/*
 * Pays a utility bill from a scanned barcode by PIX on the payment terminal, then registers the
 * result with the backend and opens the receipt screen. onCreate validates the barcode and shows
 * its value and four fields. getToken then authenticates and, on status 200, calls checkCodBar,
 * which reads the PIX fee, computes the total to charge and only then enables the pay button. A
 * click starts the SDK PIX transaction for that total; both of its callbacks build the same JSON
 * record, differing in status and identifiers, and pass it to gerarComprovante. The fields valor,
 * tarifaPix and valorComTaxa carry the amounts between these steps.
 */
package br.com.callanix.cesanpay.pay

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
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
import br.com.callanix.cesanpay.choices.TipoPagamento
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
 * Declared at file level and shared by every PagarComPix instance; onCreate assigns it, so no
 * method here may run before onCreate.
 */
private lateinit var apiManager: ApiManager

class PagarComPix : AppCompatActivity() {
    val TAG = "PagarComPix"
    /**
     * Created in getToken and reused by checkCodBar, so checkCodBar must run after getToken; every
     * exit path hides it rather than dismissing it.
     */
    private var dialog: ProgressDialog? = null
    private var lat: String? = null
    private var lng: String? = null
    /**
     * Bill amount parsed from the barcode in onCreate; valorComTaxa is this plus tarifaPix, and it
     * is set only when checkCodBar accepts the bill for PIX.
     */
    private var valor: Double? = null
    var valorComTaxa: Double? = null
    var tarifaPix: Double? = null

    var textCodBar: String? = null
    var tipoPagamento: String? = null

    var cpfSelected: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagar_com_pix)

        val ctx = this
        apiManager = ApiManager(this)

        val actionbar = supportActionBar
        if (actionbar != null) {
            val title = APP_NAME + " - Pagar com PIX"
            val typeface = ResourcesCompat.getFont(ctx, R.font.robotocondensedregular)
            val spannableTitle = SpannableString(title)
            spannableTitle.setSpan(CustomTypefaceSpan(typeface), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            actionbar.title = spannableTitle
        }


        // A missing extra becomes the text "null" through toString on a nullable String, so
        // validaCodBar always receives a non-null value.
        val receivedCodBar = intent.getStringExtra("barCode").toString()
        tipoPagamento = DadosGlobais.init(ctx).getDadoShared("tipoPagamento")
        val validatedCodBar = BarcodeFunctions.validaCodBar(receivedCodBar)

        Log.i(TAG, "receivedCodBar: $receivedCodBar - ${receivedCodBar.length}")
        Log.i(TAG, "validatedCodBar: $validatedCodBar - ${validatedCodBar.length}")

        // Only barcodes that start with "8" and have exactly 48 characters go on; otherwise an
        // error dialog is shown and onCreate returns before the click listener is attached, so the
        // button can never start a payment.
        if (validatedCodBar.subSequence(0, 1) != "8"){
            messageError("Somente é permitido Contas de Consumo.")
            return
        }
        if (validatedCodBar.length != 48){
            messageError("Ocorreu um problema ao processar o código de barras, tente novamente (${validatedCodBar.length}).")
            return
        }

        textCodBar = validatedCodBar

        cpfSelected = DadosGlobais.init(ctx).getDadoShared("cpf")

        val partsCodBar = BarcodeFunctions.getPartsCodBar(textCodBar!!)
        // Index 0 is the display text of the amount, shown at the top of the screen, and index 1
        // is its numeric form, which is parsed into valor.
        val valorBarcodeStr = BarcodeFunctions.getValorBarcode(textCodBar!!)
        valor = valorBarcodeStr[1].toDouble()

        Log.i(TAG, "valor: $valor")

        findViewById<TextView>(R.id.pixTextViewValor).text = "R$ ${valorBarcodeStr[0]}"
        findViewById<TextView>(R.id.pixTextViewCampo1).text = partsCodBar[0]
        findViewById<TextView>(R.id.pixTextViewCampo2).text = partsCodBar[1]
        findViewById<TextView>(R.id.pixTextViewCampo3).text = partsCodBar[2]
        findViewById<TextView>(R.id.pixTextViewCampo4).text = partsCodBar[3]

        // Kept disabled until checkCodBar computes valorComTaxa, which the click handler
        // dereferences with !!.
        findViewById<Button>(R.id.buttonPagarComPix).isEnabled = false

        // Starts the asynchronous chain getToken then checkCodBar; onCreate goes on to attach the
        // listener while those requests run.
        getToken()

        findViewById<Button>(R.id.buttonPagarComPix).setOnClickListener {
            LogManager.log("tipoPagamento: $tipoPagamento", TAG, applicationContext)
            LogManager.log("valorComTaxa: $valorComTaxa", TAG, applicationContext)
            LogManager.log("tarifaPix: $tarifaPix", TAG, applicationContext)
            LogManager.log("valor: $valor", TAG, applicationContext)
            LogManager.log("barCode: $textCodBar", TAG, applicationContext)
            LogManager.log("cpfSelected: $cpfSelected", TAG, applicationContext)
            // The callback is set on the instance returned by getInstance before the transaction
            // starts, so each click replaces whatever callback was set before.
            val transactionProvider = TransactionProvider.getInstance()
            transactionProvider.setCallback(object : TransactionCallback {
                override fun onSuccess(transactionData: TransactionData?) {
                    Log.i("PagarComPixSuccess", transactionData.toString())
                    Log.i("transactionProvider", "Transaction success")
                    Log.i("transactionProvider authorizationCode", "${transactionData?.authorizationCode}")
                    Log.i("transactionProvider billPaymentAuthentication", "${transactionData?.billPaymentAuthentication}")
                    Log.i("transactionProvider billPaymentPaymentNSU", "${transactionData?.billPaymentPaymentNSU}")
                    Log.i("transactionProvider extraData", "${transactionData?.extraData}")
                    Log.i("transactionProvider nsuAcquirer", "${transactionData?.nsuAcquirer}")
                    Log.i("transactionProvider nsuHost", "${transactionData?.nsuHost}")
                    Log.i("transactionProvider nsuRalvelio", "${transactionData?.nsuRalvelio}")
                    Log.i("transactionProvider nsuTerminal", "${transactionData?.nsuTerminal}")

                    // Success record with statusAuth "AA" and the authorization code and
                    // nsuRalvelio from the SDK; a null field inside a string template is written
                    // as the text "null".
                    val jsonSend = JSONObject()
                    jsonSend.put("codBar", "${textCodBar}")
                    jsonSend.put("codAutorizacao", "${transactionData?.authorizationCode}")
                    jsonSend.put("nsuTipagos", "${transactionData?.nsuRalvelio}")
                    jsonSend.put("creditCard", "")
                    jsonSend.put("parcelas", "1")
                    jsonSend.put("statusAuth", "AA")
                    jsonSend.put("taxaParcela", "$tarifaPix")
                    jsonSend.put("bandeira", "")
                    jsonSend.put("cpfConta", "${cpfSelected}")
                    jsonSend.put("valorTotal", "$valorComTaxa")
                    jsonSend.put("valorJuros", "0")
                    jsonSend.put("tipoPagamento", tipoPagamento)
                    jsonSend.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))

                    Log.i(TAG, "$jsonSend")

                    gerarComprovante(jsonSend, false)
                }

                override fun onError(error: Error?, message: String?) {
                    Log.i("TESTE", "Transaction error: $message")
                    Log.i("TESTE", "Transaction error p0: $error")
                    Log.i("TESTE", "Transaction error p1: $message")

                    // Same record as in onSuccess but with statusAuth "AN", empty authorization
                    // fields and the trimmed SDK message; it is sent with isError true, so no
                    // receipt screen follows.
                    val jsonSend = JSONObject()
                    jsonSend.put("codBar", "${textCodBar}")
                    jsonSend.put("codAutorizacao", "")
                    jsonSend.put("nsuTipagos", "")
                    jsonSend.put("creditCard", "")
                    jsonSend.put("parcelas", "1")
                    jsonSend.put("statusAuth", "AN")
                    jsonSend.put("taxaParcela", "$tarifaPix")
                    jsonSend.put("bandeira", "")
                    jsonSend.put("cpfConta", "${cpfSelected}")
                    jsonSend.put("valorTotal", "$valorComTaxa")
                    jsonSend.put("valorJuros", "0")
                    jsonSend.put("tipoPagamento", tipoPagamento)
                    jsonSend.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))
                    jsonSend.put("message", message?.trim())

                    Log.i(TAG, "$jsonSend")

                    gerarComprovante(jsonSend, true)
                }

            })
            // The Double is turned into text first so the BigDecimal holds the written decimal,
            // e.g. exactly 102.5, instead of the binary expansion that BigDecimal(Double) gives.
            transactionProvider.startPixTransactionWithAmount(ctx, BigDecimal(valorComTaxa!!.toString()))
        }
    }

    /**
     * Shows a progress dialog and posts the record through responsePax, retrying only records that
     * are not errors; the dialog is dismissed on every outcome.
     */
    fun gerarComprovante(jsonSend: JSONObject, isError: Boolean) {
        val sweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
        sweetAlertDialog.setTitleText("Aguarde")
        sweetAlertDialog.show()

        // Counter shared across retries
        var tentativa = 0

        // Retries by recursion from the failure callback, so attempts run one after another. With
        // maxTentativas 5, failures raise tentativa to 1, 2, 3 and 4, each followed by a retry;
        // the fifth failure makes it 5, which is not below 5, so five requests are made before the
        // error dialog.
        fun executarRequisicao(maxTentativas: Int) {
            apiManager.responsePax(
                jsonSend,
                { body ->
                    Log.i(TAG, "ResponseRecibo: $body")
                    if (!isError) {
                        sweetAlertDialog.dismiss()
                        // CLEAR_TOP plus the server body as "retorno" hands the receipt data to
                        // ImpressaoFinal; reciboLoja is left empty.
                        val intent = Intent(applicationContext, ImpressaoFinal::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("tipoPagamento", tipoPagamento)
                        intent.putExtra("reciboLoja", "")
                        intent.putExtra("retorno", body.toString())
                        startActivity(intent)
                    }else{
                        sweetAlertDialog.dismiss()
                    }
                },
                { error ->
                    Log.i(TAG, "ResponseReciboError: $error")
                    LogManager.log("ResponseReciboError: $error", TAG, applicationContext)

                    if (!isError) {
                        tentativa++
                        if (tentativa < maxTentativas) {
                            Log.i(TAG, "Tentativa $tentativa de $maxTentativas. Tentando novamente...")
                            executarRequisicao(maxTentativas)
                        } else {
                            sweetAlertDialog.dismiss()
                            Log.i(TAG, "Máximo de tentativas alcançado. Erro final: $error")
                            messageError("Erro ao gerar o comprovante.")
                        }
                    }else{
                        // Records built in onError get a single attempt: the progress dialog
                        // simply closes when the request fails, with no retry and no message.
                        sweetAlertDialog.dismiss()
                    }
                }
            )
        }

        executarRequisicao(5)
    }

    @SuppressLint("SetTextI18n")
    private fun checkCodBar() {
        // Uses the dialog created by getToken; only its message changes, so the same progress
        // dialog stays on screen.
        dialog!!.setMessage("Verificando código de barras...")

        val jsonSend = JSONObject()
        jsonSend.put("linha", textCodBar.toString())

        apiManager.checkCodbar(jsonSend, { body ->
            try {
                Log.i(TAG, "checkCodBar: $body")

                // status is read from the response body, not from the transport; a body that is
                // not 200 shows the server's own message.
                if (body.getInt("status") != 200) {
                    val message = body.getString("message")
                    messageError(message)
                } else {
                    // data arrives as a JSON string nested inside the body, so it is parsed a
                    // second time.
                    val data = body.getString("data")
                    val dadosObj = JSONObject(data)
                    val isPos = dadosObj.getString("isPos")
                    val isPosPix = dadosObj.getString("isPosPix")
                    val isPago = dadosObj.getInt("isPago")

                    // Assigned before the branches, so the fee is stored even when the bill turns
                    // out paid or refused.
                    tarifaPix = dadosObj.getString("tarifaPix").toDouble()
                    Log.i(TAG, "tarifaPix: $tarifaPix")

                    // A paid bill takes precedence over the PIX flags; only isPos and isPosPix
                    // both equal to "1" enable payment.
                    if (isPago > 0) {
                        dialog!!.hide()
                        messageError("Esta fatura consta como paga em nosso sistema.")
                    }

                    else if (isPos == "1" && isPosPix == "1") {
                        // The only place the button becomes usable, which ensures valorComTaxa is
                        // set before any click.
                        findViewById<Button>(R.id.buttonPagarComPix).isEnabled = true
                        findViewById<Button>(R.id.buttonPagarComPix).visibility = View.VISIBLE

                        // Total charged is bill value plus fee, e.g. 100.0 + 2.5 = 102.5, and that
                        // amount goes to startPixTransactionWithAmount. Added in decimal, so that
                        // 29.51 + 2.5 is 32.01 and not 32.010000000000005.
                        valorComTaxa = BigDecimal(valor!!.toString()).add(BigDecimal(tarifaPix!!.toString())).toDouble()

                        Log.i(TAG, "valorComTaxa: $valorComTaxa")

                        findViewById<TextView>(R.id.pixTextViewTaxa).text = "R$ ${
                            BarcodeFunctions.formataValorBr(
                                tarifaPix!!)}"
                        findViewById<TextView>(R.id.pixTextViewTotal).text = "R$ ${
                            BarcodeFunctions.formataValorBr(
                                valorComTaxa!!)}"
                    }else{
                        messageError("Esta fatura não pode ser paga por esse meio.")
                    }

                    // Reached after all three branches, so the progress dialog closes however the
                    // bill was judged.
                    dialog!!.hide()
                }
            } catch (ex: Exception) {
                // Missing keys or a non-numeric tarifaPix land here; the button stays disabled
                // because it is only enabled in the try block, and the error is shown.
                Log.i(TAG, "Exception ACC: $ex")
                dialog!!.hide()
                messageError("Falha de comunicação ao validar o código de barras, tente novamente.")
            }
        }, { error ->
            dialog!!.hide()
            // Transport failures never enter the try block; they close the dialog and show the
            // error's message text.
            messageError(error.message.toString())
        })
    }

    /**
     * Opens a progress dialog that cannot be cancelled and stays up through both the token request
     * and the barcode check.
     */
    private fun getToken() {
        dialog = ProgressDialog(this)
        dialog!!.setTitle("")
        dialog!!.setMessage("Aguarde...")
        dialog!!.setCancelable(false)
        dialog!!.show()

        val jsonSend = JSONObject()
        jsonSend.put("username", API_USERNAME)
        jsonSend.put("password", API_PASSWORD)

        apiManager.auth(jsonSend, { body ->
            Log.i(TAG, "Response: $body")
            // On status 200 the token is stored in pax_auth before checkCodBar is called.
            if (body.getInt("status") == 200) {
                pax_auth = body.getString("access_token")
                checkCodBar()
            } else {
                val message = body.getString("message")
                dialog!!.hide()
                messageError(message)
            }
        }, { errorMessage ->
            dialog!!.hide()
            messageError(errorMessage)
        })
    }

    /**
     * Error dialogs raised on this screen share one exit: tapping Ok returns to TipoPagamento with
     * CLEAR_TOP, and touching outside the dialog does not close it.
     */
    @SuppressLint("SuspiciousIndentation")
    fun messageError(inMessage: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Ops!")
            .setMessage(inMessage)
            .setPositiveButton(
                "Ok"
            ) { _, _ ->
                val intent =
                    Intent(this@PagarComPix, TipoPagamento::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
