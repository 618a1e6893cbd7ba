/*
 * Validates a scanned barcode, checks it against the backend, offers card installment options for
 * it, runs the card sale through the RalvelioSdk TransactionProvider, and posts the sale result to
 * get a receipt. onCreate starts a strict chain: getToken, then checkCodBar, then getParcelas,
 * each step started only from the previous step's success callback, with any failure routed to
 * messageError. The chain shares one ProgressDialog and fills textCodBar and the objParcelas list.
 * The spinner listener then stores the chosen row in the *Selected fields, which the pay button
 * and the SDK callback read to build the sale and the payload for gerarComprovante.
 */
package br.com.callanix.cesanpay.pay

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.choices.EscolherComoPagar
import br.com.callanix.cesanpay.choices.TipoPagamento
import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.CustomTypefaceSpan
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.DataParcelas
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.print.ImpressaoFinal
import br.com.ralvelio.a900.callbacks.TransactionCallback
import br.com.ralvelio.a900.enums.Error
import br.com.ralvelio.a900.enums.PaymentMethod
import br.com.ralvelio.a900.providers.TransactionProvider
import br.com.ralvelio.a900.root.RalvelioSdk
import br.com.ralvelio.a900.vo.TransactionData
import cn.pedant.SweetAlert.SweetAlertDialog
import java.math.BigDecimal
import org.json.JSONObject

/**
 * File-level lateinit shared by every network call below; it is assigned in onCreate, so a call
 * made before onCreate runs would throw UninitializedPropertyAccessException.
 */
private lateinit var apiManager: ApiManager

class CodigoDeBarrasLido : AppCompatActivity() {

    val TAG: String = "CodigoDeBarrasLido"
    /**
     * Set only after the barcode passes both the first-digit and the length checks; every later
     * request sends it, and getParcelas dereferences it with !!.
     */
    var textCodBar: String? = null
    /**
     * Read from shared data as text; "1" and "2" index the title array and choose between the
     * credit and debit flows, while "3" and "4" only change the screen shown after a failed
     * installment lookup.
     */
    var tipoPagamento: String? = null


    /**
     * Index 0 holds a placeholder row and the rows after it hold one installment option each, so a
     * spinner position equals a list index.
     */
    var objParcelas = mutableListOf<DataParcelas>()

    /**
     * Stays null until the user picks a real installment row; the pay button refuses to start a
     * sale while it is null.
     */
    var valorSelected: Double? = null
    /**
     * Sent as the installment count to the SDK sale call, and also decides between the
     * one-installment and in-installments credit methods.
     */
    var parcelasSelected: Short = 0

    /**
     * These four are sent with toString(), so a value that was never set goes into the JSON as the
     * text "null".
     */
    var bandeiraSelected: String? = null
    var cpfSelected: String? = null
    var taxaParcelaSelected: Double? = null
    var valorJurosSelected: Double? = null

    /**
     * Created in getToken and reused by checkCodBar and getParcelas, which change its message as
     * the chain advances.
     */
    private var dialog: ProgressDialog? = null

    /**
     * Raw bill amount parsed from the barcode; sent as "value" when installments are requested.
     */
    private var valor: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codigo_de_barras_lido)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        apiManager = ApiManager(this)

        // Index 0 is empty, so tipoPagamento "1" maps to the credit label and "2" maps to the
        // debit label; for "2" the title becomes "APP_NAME - Cartão de Débito".
        val tipo = arrayOf("", "Cartão de Crédito", "Cartão de Débito")

        val context: Context = this
        tipoPagamento = DadosGlobais.init(context).getDadoShared("tipoPagamento")

        supportActionBar?.let {
            val font = ResourcesCompat.getFont(context, R.font.robotocondensedregular)
            val title = "$APP_NAME - ${tipo[tipoPagamento!!.toInt()]}"
            val spannableTitle = SpannableString(title)
            // The span runs from 0 to title.length, so the custom font covers the whole title.
            spannableTitle.setSpan(
                CustomTypefaceSpan(font),
                0,
                title.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.title = spannableTitle
        }

        // getStringExtra returns null when the extra is absent, and toString() on that null yields
        // the text "null" rather than throwing here.
        val barCode: String = intent.getStringExtra("barCode").toString()
        // The returned string, not the raw scan, is the value that gets checked, logged and
        // stored.
        val validatedCodBar: String = BarcodeFunctions.validaCodBar(barCode)
        Log.i(TAG, "tipoPagamento: $tipoPagamento")
        Log.i(TAG, "receivedCodBar: $barCode - ${barCode.length}")
        Log.i(TAG, "validatedCodBar: $validatedCodBar - ${validatedCodBar.length}")

        LogManager.log(tipo[tipoPagamento!!.toInt()], TAG, applicationContext)

        // The first-character check runs before the length check. A 48-character result starting
        // with "8" passes, while one starting with "2" is rejected whatever its length. Either
        // return leaves onCreate before the pay button listener is attached.
        if (validatedCodBar.subSequence(0, 1) != "8") {
            messageError("Somente é permitido Contas de Consumo.")
            return
        } else {
            if (validatedCodBar.length != 48) {
                messageError("Ocorreu um problema ao processar o código de barras, tente novamente (${validatedCodBar.length}).")
                return
            } else {
                // Stored before getToken because the asynchronous chain reads textCodBar from the
                // field instead of taking it as a parameter.
                textCodBar = validatedCodBar
                getToken()
            }
        }

        // Attached right after the chain starts, but the button only becomes visible once the
        // spinner listener shows it for a real installment row.
        this.findViewById<Button>(R.id.buttonPagar).setOnClickListener {
            if (valorSelected == null) {
                SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("É necessário escolher uma parcela.")
                    .show()
            } else {

                // The callback is set on each tap before the sale starts, so the sale result
                // reaches the handlers built with this click's selection.
                val transactionProvider = TransactionProvider.getInstance()
                transactionProvider.setCallback(object : TransactionCallback {
                    // Logs the SDK identifiers, builds the approved-sale payload from the stored
                    // selection and the card data, then posts it for a receipt.
                    override fun onSuccess(transactionData: TransactionData?) {
                        Log.i("transactionProvider", "Transaction success")
                        Log.i("transactionProvider authorizationCode", transactionData?.authorizationCode.toString())
                        Log.i("transactionProvider billPaymentAuthentication", transactionData?.billPaymentAuthentication.toString())
                        Log.i("transactionProvider billPaymentPaymentNSU", transactionData?.billPaymentPaymentNSU.toString())
                        Log.i("transactionProvider extraData", transactionData?.extraData.toString())

                        Log.i("transactionProvider nsuAcquirer", transactionData?.nsuAcquirer.toString())
                        Log.i("transactionProvider nsuHost", transactionData?.nsuHost.toString())
                        Log.i("transactionProvider nsuRalvelio", transactionData?.nsuRalvelio.toString())
                        Log.i("transactionProvider nsuTerminal", transactionData?.nsuTerminal.toString())

                        val request = JSONObject()
                        request.put("codBar", textCodBar.toString())
                        request.put("codAutorizacao", transactionData?.authorizationCode.toString())
                        // The nsuRalvelio value is sent under the key "nsuTipagos".
                        request.put("nsuTipagos", transactionData?.nsuRalvelio.toString())
                        request.put("creditCard", transactionData?.cardNumber.toString())
                        request.put("parcelas", parcelasSelected.toString())
                        request.put("taxaParcela", taxaParcelaSelected.toString())
                        request.put("bandeira", bandeiraSelected.toString())
                        request.put("cpfConta", cpfSelected.toString())
                        // "AA" marks this payload as the approved case, in contrast to "AN" in
                        // onError.
                        request.put("statusAuth", "AA")
                        request.put("valorTotal", valorSelected.toString())
                        request.put("valorJuros", valorJurosSelected.toString())

                        request.put("tipoPagamento", tipoPagamento)
                        request.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))

                        // With isError false, a successful post opens ImpressaoFinal and a failed
                        // post is retried.
                        gerarComprovante(tipoPagamento, request, false)
                    }

                    // Only SALE_DECLINED is reported to the backend; any other error is only
                    // logged, and the user stays on this screen.
                    override fun onError(error: Error?, message: String?) {
                        if (error == Error.SALE_DECLINED) {
                            // The declined payload has no authorization code, NSU or card number,
                            // but adds the SDK message trimmed of surrounding whitespace.
                            val request = JSONObject()
                            request.put("codBar", textCodBar.toString())
                            request.put("parcelas", parcelasSelected.toString())
                            request.put("taxaParcela", taxaParcelaSelected.toString())
                            request.put("bandeira", bandeiraSelected.toString())
                            request.put("cpfConta", cpfSelected.toString())
                            request.put("valorTotal", valorSelected.toString())
                            request.put("valorJuros", valorJurosSelected.toString())

                            request.put("tipoPagamento", tipoPagamento)
                            request.put("statusAuth", "AN")
                            request.put("message", message?.trim())
                            request.put("serialPax", RalvelioSdk.getInstance().getSerialNumber(applicationContext))

                            // With isError true, gerarComprovante only dismisses its progress
                            // dialog, whether the post succeeds or fails: it neither retries nor
                            // navigates.
                            gerarComprovante(tipoPagamento, request, true)
                        }

                        Log.i("TESTE", "Transaction error: $error")
                        Log.i("TESTE", "Transaction error: ${message?.trim()}")
                    }
                });

                LogManager.log("tipoPagamento: $tipoPagamento", TAG, applicationContext)
                LogManager.log("parcelasSelected: ${parcelasSelected.toInt()}", TAG, applicationContext)
                LogManager.log("valorSelected: $valorSelected", TAG, applicationContext)
                LogManager.log("barCode: $textCodBar", TAG, applicationContext)
                LogManager.log("taxaParcelaSelected: $taxaParcelaSelected", TAG, applicationContext)
                LogManager.log("bandeiraSelected: $bandeiraSelected", TAG, applicationContext)
                LogManager.log("valorJurosSelected: $valorJurosSelected", TAG, applicationContext)

                // Credit with 1 installment gives CREDIT_ONE_INSTALLMENT, and credit with 3
                // installments gives CREDIT_IN_INSTALLMENTS_WITHOUT_INTEREST. tipoPagamento "2"
                // then overrides either one to DEBIT, whatever the count.
                var paymentMethod = PaymentMethod.CREDIT_ONE_INSTALLMENT
                if (parcelasSelected.toInt() != 1) {
                    paymentMethod = PaymentMethod.CREDIT_IN_INSTALLMENTS_WITHOUT_INTEREST
                }

                if (tipoPagamento == "2") {
                    paymentMethod = PaymentMethod.DEBIT
                }

                // BigDecimal is built from the Double's string form, so 152.37 becomes
                // BigDecimal("152.37") and not the long binary expansion that BigDecimal(Double)
                // would give. The amount is the chosen row's total.
                transactionProvider.startSaleWithPaymentMethodReadingCard(this, BigDecimal("${valorSelected}"), paymentMethod, parcelasSelected)
            }
        }
    }

    /**
     * Posts a sale payload through responsePax behind a progress dialog. Retries happen only for
     * approved sales (isError false); declined payloads are sent once.
     */
    fun gerarComprovante(tipoPagamento: String?, jsonSend: JSONObject, isError: Boolean) {
        val dialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Aguarde")
        dialog.show()

        // Five calls in total: each failure increments tentativa, so failures 1 to 4 retry, and
        // the fifth failure reaches 5, fails the check and stops.
        val maxTentativas = 5
        var tentativa = 0

        // Retries the receipt request until it succeeds or the attempt limit is reached
        fun executarRequisicao() {
            // Each retry is started from inside the previous onError callback with no delay, and
            // the closure shares tentativa across attempts.
            apiManager.responsePax(jsonSend,
                onSuccess = { response ->
                    Log.i(TAG, "ResponseRecibo: $response")
                    if (!isError) {
                        dialog.dismiss()
                        // ImpressaoFinal gets the payment type, an empty store receipt and the
                        // backend response as text; FLAG_ACTIVITY_CLEAR_TOP removes activities
                        // above it if it is already in the stack.
                        val intent = Intent(applicationContext, ImpressaoFinal::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("tipoPagamento", tipoPagamento)
                        intent.putExtra("reciboLoja", "")
                        intent.putExtra("retorno", response.toString())
                        startActivity(intent)
                    } else {
                        dialog.dismiss()
                    }
                },
                onError = { error ->
                    Log.i(TAG, "ResponseReciboError: $error")
                    LogManager.log("ResponseReciboError: $error", TAG, applicationContext)
                    if (!isError) {
                        tentativa++
                        if (tentativa < maxTentativas) {
                            Log.i(TAG, "Tentativa $tentativa de $maxTentativas. Tentando novamente...")
                            executarRequisicao()
                        } else {
                            dialog.dismiss()
                            Log.i(TAG, "Máximo de tentativas alcançado. Erro final: $error")

                            // After the last attempt the user goes through messageError, whose Ok
                            // button goes to EscolherComoPagar.
                            messageError("Erro ao gerar o comprovante.")
                        }
                    } else {
                        dialog.dismiss()
                    }
                })
        }

        executarRequisicao()
    }

    /**
     * The first step of the chain: it shows the shared progress dialog, which cannot be cancelled,
     * so the user cannot interrupt the chain, then authenticates with the configured credentials.
     */
    private fun getToken() {
        dialog = ProgressDialog(this@CodigoDeBarrasLido)
        dialog?.setTitle("")
        dialog?.setMessage("Aguarde...")
        dialog?.setCancelable(false)
        dialog?.show()

        val request = JSONObject()
        request.put("username", API_USERNAME)
        request.put("password", API_PASSWORD)
        apiManager.auth(request,
            onSuccess = { response ->
                Log.i(TAG, "Response status: ${response.optInt("status")}")
                val status = response.getInt("status")
                if (status == 200) {
                    // The token is stored in the shared pax_auth before checkCodBar is called, so
                    // it is already set when the check step runs.
                    pax_auth = response.getString("access_token")
                    checkCodBar()
                } else {
                    messageError(response.getString("message"))
                    dialog!!.hide()
                }
            },
            onError = { msg ->
                dialog!!.hide()
                messageError(msg)
            }
        )
    }

    /**
     * The second step: the backend answers with a status, and on 200 with a "data" field that
     * holds JSON text, which is parsed a second time.
     */
    private fun checkCodBar() {
        dialog!!.setMessage("Verificando código de barras...")

        val request = JSONObject()
        request.put("linha", textCodBar.toString())
        apiManager.checkCodbar(request,
            onSuccess = { response ->
                try {
                    Log.i(TAG, "checkCodBar: $response")
                    val status = response.getInt("status")
                    if (status != 200) {
                        val errorText = response.getString("message")
                        dialog!!.hide()
                        messageError(errorText)
                    } else {
                        val data = response.getString("data")
                        val jsonObjectData = JSONObject(data)
                        val isPos = jsonObjectData.getString("isPos")
                        val isPago = jsonObjectData.getInt("isPago")
                        // The paid check comes first, so a paid bill is rejected even when isPos
                        // is "1". With isPago 0 and isPos "1" the chain continues; with isPago 0
                        // and any other isPos the bill is refused.
                        if (isPago > 0) {
                            dialog!!.hide()
                            messageError("Esta fatura consta como paga em nosso sistema.")
                        } else if (isPos == "1") {
                            getParcelas()
                        } else {
                            dialog!!.hide()
                            messageError("Esta fatura não pode ser paga por esse meio.")
                        }
                    }
                } catch (e: Exception) {
                    // Any parse failure, such as a missing key or "data" text that is not JSON,
                    // ends up here as a generic communication error.
                    Log.i(TAG, "Exception ACC: $e")
                    dialog!!.hide()
                    messageError("Falha de comunicação ao validar o código de barras, tente novamente.")
                }
            },
            onError = { error ->
                dialog!!.hide()
                LogManager.log("checkCodBar: ${error.message}", TAG, applicationContext)
                messageError(error.message.toString())
            }
        )
    }

    /**
     * The third step: it fills the on-screen bill fields from the barcode itself, then asks the
     * backend for installment options and builds the spinner from them.
     */
    private fun getParcelas() {
        dialog!!.setMessage("Buscando parcelas...")

        val partes = BarcodeFunctions.getPartsCodBar(textCodBar!!)
        // Judging by its use, element 0 is display-formatted text shown after "R$", and element 1
        // is numeric text parsed into valor.
        val valores = BarcodeFunctions.getValorBarcode(textCodBar!!)
        valor = valores[1].toDouble()
        Log.i(TAG, "::: Valor bruto: $valor")
        val textViewValor: TextView = findViewById(R.id.textViewValor)
        textViewValor.text = "R$ ${valores[0]}"

        // The four parts go one-to-one into four text views, so getPartsCodBar must return at
        // least four elements.
        val textViewCampo1: TextView = findViewById(R.id.textViewCampo1)
        textViewCampo1.text = partes[0]

        val textViewCampo2: TextView = findViewById(R.id.textViewCampo2)
        textViewCampo2.text = partes[1]

        val textViewCampo3: TextView = findViewById(R.id.textViewCampo3)
        textViewCampo3.text = partes[2]

        val textViewCampo4: TextView = findViewById(R.id.textViewCampo4)
        textViewCampo4.text = partes[3]

        val bandeira = DadosGlobais.init(this).getDadoShared("bandeira")
        val cpf = DadosGlobais.init(this).getDadoShared("cpf")

        // Stored now so the pay flow can send them later; they are not changed by the spinner.
        bandeiraSelected = bandeira
        cpfSelected = cpf

        val request = JSONObject()
        request.put("linha", textCodBar.toString())
        // A null bandeira stays null, and JSONObject.put with a null value removes the key instead
        // of adding it.
        request.put("bandeira", bandeira?.lowercase())
        request.put("value", valor)
        apiManager.getParcelas(request,
            onSuccess = { response ->
                try {
                    Log.i(TAG, "getParcelas(): $response")
                    val status = response.getInt("status")
                    if (status == 200) {

                        // Like "data" in checkCodBar, "parcelas" holds JSON text that has to be
                        // parsed again.
                        val data = response.getString("parcelas")
                        val jsonObjectData: JSONObject = JSONObject(data)

                        Log.i(TAG, "Part1: $jsonObjectData")

                        // Position 0 stands for "no installment selected"
                        objParcelas.add(
                            DataParcelas(
                                parcelas    = 0,
                                valor       = 0.0,
                                taxaParcela = 0.0,
                                taxaServico = 0.0,
                                valorTotal  = 0.0,
                                valorJuros  = 0.0
                            )
                        )

                        // Credit loads every returned option. For a type other than "1" or "2",
                        // neither loop runs and the list holds only the placeholder.
                        if (tipoPagamento == "1") {
                            // This assumes the installment keys run "1", "2", … up to the number
                            // of keys. A gap or any other key makes getJSONObject throw, and the
                            // catch below hides the progress dialog and shows the error.
                            for (i in 1..jsonObjectData.length()) {

                                val jsonParcela: JSONObject = jsonObjectData.getJSONObject(i.toString())
                                val valor = jsonParcela.getDouble("valor")
                                val taxaServico = jsonParcela.getDouble("taxaServico")
                                val taxaParcela = jsonParcela.getDouble("taxaParcela")
                                val valorTotal = jsonParcela.getDouble("valorTotal")
                                val valorJuros = jsonParcela.getDouble("valorJuros")

                                objParcelas.add(
                                    DataParcelas(
                                        parcelas    = i,
                                        valor       = valor,
                                        taxaParcela = taxaParcela,
                                        taxaServico = taxaServico,
                                        valorTotal  = valorTotal,
                                        valorJuros  = valorJuros
                                    )
                                )
                            }
                        }

                        if (tipoPagamento == "2") {
                            // Debit reads only key "1" and ignores any other keys, so the list
                            // ends up as the placeholder plus one row.
                            for (i in 1..1) {

                                val jsonParcela: JSONObject = jsonObjectData.getJSONObject(i.toString())
                                val valor = jsonParcela.getDouble("valor")
                                val taxaServico = jsonParcela.getDouble("taxaServico")
                                val taxaParcela = jsonParcela.getDouble("taxaParcela")
                                val valorTotal = jsonParcela.getDouble("valorTotal")
                                val valorJuros = jsonParcela.getDouble("valorJuros")

                                objParcelas.add(
                                    DataParcelas(
                                        parcelas    = i,
                                        valor       = valor,
                                        taxaParcela = taxaParcela,
                                        taxaServico = taxaServico,
                                        valorTotal  = valorTotal,
                                        valorJuros  = valorJuros
                                    )
                                )
                            }
                        }

                        // The adapter shows the DataParcelas objects through their toString() in
                        // the parcelaspinner layout.
                        val adapter = ArrayAdapter(this, R.layout.parcelaspinner, objParcelas)
                        val spinner: Spinner = this.findViewById(R.id.selectParcelas)
                        spinner.adapter = adapter
                        spinner.onItemSelectedListener = object :
                            AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parentAdapter: AdapterView<*>,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                // ArrayAdapter's item id is the row position, so choosing the
                                // third row gives id 2, which is objParcelas[2], the
                                // two-installment option.
                                val item = parentAdapter.selectedItemId
                                val itemPosition = item.toInt()
                                Log.i(TAG, objParcelas[itemPosition].taxaParcela.toString())

                                // Row 0 is the placeholder, so only ids above 0 count as a real
                                // choice.
                                if (item > 0) {
                                    val parcelas = objParcelas[itemPosition].parcelas

                                    val taxaParcelaFormatada = BarcodeFunctions.formataValorBr(objParcelas[itemPosition].taxaParcela)
                                    val valorTotal = BarcodeFunctions.formataValorBr(objParcelas[itemPosition].valorTotal)
                                    // The per-installment value is the total divided by the count,
                                    // for example 300.00 over 3 gives 100.00. Every row past 0 has
                                    // a count of at least 1, so this never divides by zero.
                                    val valorParcela = BarcodeFunctions.formataValorBr(objParcelas[itemPosition].valorTotal / objParcelas[itemPosition].parcelas)

                                    val textoFinal = "${parcelas}x de R$ $valorParcela\nTaxa: $taxaParcelaFormatada%\nTotal: R$ $valorTotal"

                                    Log.i(TAG, textoFinal)
                                    // These fields are what the pay button and the SDK callbacks
                                    // read, so they must be set before the button is revealed.
                                    valorSelected = objParcelas[itemPosition].valorTotal
                                    valorJurosSelected = objParcelas[itemPosition].valorJuros
                                    taxaParcelaSelected = objParcelas[itemPosition].taxaParcela
                                    parcelasSelected = parcelas.toShort()
                                    val textViewResumoParcela: TextView = findViewById(R.id.textResumoParcela)
                                    textViewResumoParcela.text = textoFinal
                                    val cardViewParcelas = findViewById<View>(R.id.cardViewParcelas)
                                    cardViewParcelas.visibility = View.VISIBLE
                                    val btnPagar = findViewById<View>(R.id.buttonPagar)
                                    btnPagar.visibility = View.VISIBLE
                                } else {
                                    // Choosing the placeholder hides the summary card and the pay
                                    // button again.
                                    Log.i(TAG, "SELECIONADO NENHUM")
                                    val cardViewParcelas = findViewById<View>(R.id.cardViewParcelas)
                                    cardViewParcelas.visibility = View.GONE
                                    val btnPagar = findViewById<View>(R.id.buttonPagar)
                                    btnPagar.visibility = View.GONE
                                    val textViewResumoParcela: TextView = findViewById(R.id.textResumoParcela)
                                    textViewResumoParcela.text = ""
                                }
                            }

                            override fun onNothingSelected(parentAdapter: AdapterView<*>?) {
                                Log.i(TAG, ":: onNothingSelected ::")
                            }
                        }
                        // The selector is revealed only after the list and the listener are in
                        // place.
                        val textViewSelecionar = findViewById<View>(R.id.textViewSelecionar)
                        textViewSelecionar.visibility = View.VISIBLE

                        val selectParcelas = findViewById<View>(R.id.selectParcelas)
                        selectParcelas.visibility = View.VISIBLE

                        dialog!!.hide()

                    } else {
                        // On a non-200 status, the error dialog's Ok returns to EscolherComoPagar,
                        // or to TipoPagamento when tipoPagamento is "3" or "4".
                        dialog!!.hide()
                        val errorText = response.getString("message")
                        SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Ops")
                            .setContentText(errorText)
                            .setConfirmText("Ok")
                            .setConfirmClickListener {
                                it.dismiss()
                                var intent = Intent(this, EscolherComoPagar::class.java)
                                if (tipoPagamento == "3" || tipoPagamento == "4") {
                                    intent = Intent(this, TipoPagamento::class.java)
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                            }.show()
                    }
                } catch (e: Exception) {
                    // A missing key or non-JSON "parcelas" text lands here, and the user gets a
                    // generic retry message.
                    Log.i(TAG, "Exception GP: $e")
                    dialog!!.hide()
                    messageError("Falha ao buscar as parcelas, tente novamente.")
                }
            },
            onError = { error ->
                LogManager.log("getParcelas: $error", TAG, applicationContext)
                messageError(error)
                dialog!!.hide()
            }
        )
    }

    /**
     * Most failures on this screen end here. The dialog is not closed by touching outside it, and
     * its Ok button clears the stack back to EscolherComoPagar.
     */
    fun messageError(inMessage: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Ops!")
        builder.setMessage(inMessage)
        builder.setPositiveButton("Ok") { dialog: DialogInterface, which: Int ->
            val intent = Intent(this, EscolherComoPagar::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Dismisses the chain's ProgressDialog when the screen stops; the SweetAlert progress dialogs
     * are local to their methods and are not reached from here.
     */
    override fun onStop() {
        Log.i(TAG, "onStop()")
        super.onStop()
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }
}
