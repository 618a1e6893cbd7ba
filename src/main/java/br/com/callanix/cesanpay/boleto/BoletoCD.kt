/*
 * Shows a scanned boleto and lets the user pick a card installment option before paying. onCreate
 * reads the payment type, card brand and CPF from shared data, then posts the barcode with the
 * bearer token in pax_auth. montaResponse fills the boleto card, stores the installment list as
 * JSON text and enables the installment button. The bottom sheet hands back the chosen entry,
 * which fills the valor*Selected fields and shows the pay button. Paying needs that choice and
 * passes its values on as intent extras, while request or server failures go through messageError
 * back to EscolherComoPagar.
 */
package br.com.callanix.cesanpay.boleto

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.choices.EscolherComoPagar
import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.DataParcelas
import br.com.callanix.cesanpay.data.pax_auth
import cn.pedant.SweetAlert.SweetAlertDialog
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

class BoletoCD : AppCompatActivity(){

    val TAG = BoletoCD::class.java.simpleName

    private var menuParcelas: View? = null
    private var bandeiraSelected: String? = null
    private var cpfSelected: String? = null
    /**
     * Stored payment type as a numeric string: "1" and "2" index tipoPagamentoArr, and any value
     * other than "1" cuts the installment list down to its first entry.
     */
    private var tipoPagamento: String? = null

    private var objParcelas: List<DataParcelas> = ArrayList()
    /**
     * Raw JSON array text of the installment options from the server reply; set only by
     * montaResponse and parsed again on every tap of the installment button.
     */
    private var strParcelas: String? = null
    private lateinit var apiManager: ApiManager

    private val responseRecibo: MutableMap<Int, String> = mutableMapOf()

    private var dialog : ProgressDialog? = null

    private var valor: Double? = null
    private var textCodBar: String? = null

    /**
     * Boleto id taken from dados.id and forwarded as the idResponse extra when paying.
     */
    private var idResponse: Int? = null

    /**
     * These are set together from the option chosen in the bottom sheet; while valorSelected is
     * still null, the pay button refuses to proceed.
     */
    var valorSelected: Double? = null
    var valorJurosSelected: Double? = null
    var taxaParcelaSelected: Double? = null
    var taxaServico: Double? = null
    var parcelasSelected: Short = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boleto_cd)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        apiManager = ApiManager(this)

        // Blocking progress dialog that stays up until the barcode request below answers; both
        // callbacks hide it and onStop dismisses it.
        dialog = ProgressDialog(this)
        dialog!!.setTitle("")
        dialog!!.setMessage("Verificando código de barras...")
        dialog!!.setCancelable(false)
        dialog!!.show()

        val tipoPagamentoArr = arrayOf("", "Cartão de Crédito", "Cartão de Débito")

        this.tipoPagamento = DadosGlobais.init(this).getDadoShared("tipoPagamento")

        bandeiraSelected = DadosGlobais.init(this).getDadoShared("bandeira")
        cpfSelected = DadosGlobais.init(this).getDadoShared("cpf")

        // Index 0 is empty, so "1" titles the bar as credit and "2" as debit; a missing value
        // fails on !! and a non-numeric one fails on toInt().
        supportActionBar!!.title = "BCPay - ${tipoPagamentoArr[tipoPagamento!!.toInt()]}"


        val payBtn = findViewById<Button>(R.id.buttonBoletoPagar)

        val installmentSelectBtn = findViewById<Button>(R.id.buttonBoletoParcelas)
        // Relies on strParcelas, which montaResponse stores in the same step that enables this
        // button.
        installmentSelectBtn.setOnClickListener {
            // Montar a lista de parcelas em formato JSONArray
            var parcelas = JSONArray(strParcelas)
            // For any type other than credit, only the array's first object is offered. For
            // example, a debit payment sees a single option.
            if(tipoPagamento!!.toInt() != 1){
                val parcelaM = JSONArray()
                parcelaM.put(parcelas.getJSONObject(0))
                parcelas = parcelaM
            }

            val bottomSheetDialog = ParcelasBottomSheetDialog.newInstance(parcelas)
            bottomSheetDialog.setParcelaSelectionListener(object : ParcelaSelectionListener {

                override fun onParcelaSelected(parcela: JSONObject) {
                    // Lógica para lidar com a parcela selecionada
                    Log.i(TAG, "PARCELA: $parcela")

                    val parcelaSelected = parcela.getInt("parcela")
                    val taxaParcela = BarcodeFunctions.formataValorBr(parcela.getDouble("taxaParcela"))
                    val taxaServico = BarcodeFunctions.formataValorBr(parcela.getDouble("taxaServico"))
                    val valorTotal = BarcodeFunctions.formataValorBr(parcela.getDouble("valorTotal"))
                    val valorJuros = BarcodeFunctions.formataValorBr(parcela.getDouble("valorJuros"))
                    // The per-installment amount is the total split evenly, e.g. valorTotal 300.0
                    // with parcela 3 gives 100.0 before formatting.
                    val valorParcela = BarcodeFunctions.formataValorBr((parcela.getDouble("valorTotal"))/parcela.getInt("parcela"))

                    // A single installment shows the total and the service rate, labelled as
                    // revolving. More installments show the per-installment value, both rates, the
                    // card interest and the total.
                    val parcelasTexto = if(parcelaSelected==1) "${parcelaSelected}x" +
                            " de R$ " + valorTotal + "\nTaxa Rotativo: " + taxaServico + "%"
                    else "${parcelaSelected}x de R$ " + valorParcela + "\nTaxa: " + (taxaParcela) +
                            "%\nTransação: " + (taxaServico) +
                            "%\nJuros cartão: R$ " + valorJuros + "\nTotal: R$ " + valorTotal

                    Log.i(TAG, parcelasTexto)

                    // The raw doubles are kept, not the formatted strings, because the pay button
                    // forwards these values.
                    this@BoletoCD.valorSelected = parcela.getDouble("valorTotal")
                    this@BoletoCD.valorJurosSelected = parcela.getDouble("valorJuros")
                    this@BoletoCD.taxaParcelaSelected = parcela.getDouble("taxaParcela")
                    this@BoletoCD.taxaServico = parcela.getDouble("taxaServico")
                    this@BoletoCD.parcelasSelected = parcelaSelected.toShort()

                    val bolParcela = findViewById<TextView>(R.id.textResumoBoletoParcela)
                    bolParcela.text = parcelasTexto

                    val cardViewParcelas = findViewById<CardView>(R.id.cardViewBoletoParcelas)
                    cardViewParcelas.visibility = View.VISIBLE

                    // The pay button appears only once an option has been picked.
                    val payBtn = findViewById<Button>(R.id.buttonBoletoPagar)
                    payBtn.visibility = View.VISIBLE

                }
            })

            bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)

        }

//        Barcode
        textCodBar = intent.getStringExtra("barCode").toString()


//        Botão pagar
        payBtn.setOnClickListener {

            // Blocks payment until an option is chosen, since every extra sent below comes from
            // that choice.
            if (valorSelected==null) {
                SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("É necessário escolher uma parcela.")
                    .show()

                return@setOnClickListener
            }

            // Goes through the Double's decimal text, e.g. 102.5 becomes BigDecimal 102.5. The
            // cents value computed from it is only written to the log.
            val txtVal = valorSelected!!.toString()
            val valorTexto = BigDecimal(txtVal).toString()

            val valorEmCentavos = BarcodeFunctions.converterStringParaCentavos(valorTexto)

            Log.i(TAG, "Valor: ${BigDecimal(valorSelected!!.toString())} || $valorEmCentavos")

            // The extras are added to the intent this activity was launched with. That intent is
            // then started with FLAG_ACTIVITY_CLEAR_TOP, and this screen finishes.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP


            intent.putExtra("idResponse", idResponse)
            intent.putExtra("codBar", textCodBar)

            intent.putExtra("parcelas", parcelasSelected)
            intent.putExtra("taxaParcela", taxaParcelaSelected)
            intent.putExtra("bandeira", bandeiraSelected)
            intent.putExtra("cpfConta", cpfSelected)
            intent.putExtra("valorTotal", valorSelected)
            intent.putExtra("valorJuros", valorJurosSelected)
            intent.putExtra("tipoPagamento", tipoPagamento)
            intent.putExtra("taxaServico", taxaServico)

            startActivity(intent)
            finish()
        }

        // pax_auth is read at this moment, so it must already hold a token, such as the one
        // PixBoleto.getToken stores.
        val paxAuth = pax_auth
        val jsonObject = JSONObject()
        jsonObject.put("codBar", textCodBar)
        jsonObject.put("bandeira", bandeiraSelected)
        jsonObject.put("cpfConta", cpfSelected)
        jsonObject.put("tipoPagamento", tipoPagamento)

        // On success, the parsed JSON goes to montaResponse whatever its status field says; a
        // transport error hides the dialog and ends in messageError.
        apiManager.enviarPostComBearer(paxAuth, jsonObject, { response ->
            // Sucesso
            dialog!!.hide()
            montaResponse(response)
            Log.i(TAG, response.toString())
        }, { errorMessage ->
            // Erro
            dialog!!.hide()
            Log.e(TAG, "Erro: $errorMessage")
            messageError("Houve um erro ao processar o boleto, a operação será reiniciada.")
        })

    }


    /**
     * Reads the lookup reply. Status 200 fills the boleto fields and unlocks the installment
     * choice; a non-blank message then only shows a warning and processing continues. Any other
     * status shows the server message through messageError. Missing keys make the org.json getters
     * throw JSONException.
     */
    private fun montaResponse(response: JSONObject){
        Log.i(TAG, response.toString())

        if(response.getInt("status") == 200){

            val message = response.getString("message")

            if(message.isNotBlank()) {
                val dialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("Ops!")
                    .setContentText(message)
                    .setConfirmText("Ok")
                dialog.show()
            }

            val valor = response.getString("valor")
            val boletoDados = response.getJSONObject("dados")

            // Kept so the pay button can forward it as idResponse.
            this.idResponse = boletoDados.getInt("id")
            val barcode1 = boletoDados.getString("linhaDigitavel1")
            val barcode2 = boletoDados.getString("linhaDigitavel2")
            val vencimento = boletoDados.getString("dataVencimento")

            val textBarcode1 = findViewById<TextView>(R.id.cardBoletoText1)
            textBarcode1.text = barcode1

            val textBarcode2 = findViewById<TextView>(R.id.cardBoletoText2)
            textBarcode2.text = barcode2

            val textValor = findViewById<TextView>(R.id.textViewBoletoValor)
            textValor.text = "R$ $valor"

            val textVencimento = findViewById<TextView>(R.id.textViewBoletoVencimento)
            textVencimento.text = vencimento

            val installmentSelectBtn = findViewById<Button>(R.id.buttonBoletoParcelas)
            installmentSelectBtn.isEnabled = true

            // Stored as text and parsed on each tap of the installment button, so a fresh
            // JSONArray is built every time the sheet opens.
            this@BoletoCD.strParcelas = response.getString("parcelas")

        }else{
            messageError(response.getString("message"))
        }
    }

    /**
     * Modal error whose Ok button opens EscolherComoPagar with FLAG_ACTIVITY_CLEAR_TOP; touching
     * outside the dialog does not close it.
     */
    private fun messageError(inMessage: String){
        val alertDialogBuilder = AlertDialog.Builder(this@BoletoCD)

        alertDialogBuilder.setTitle("Ops!")
        alertDialogBuilder.setMessage(inMessage)
        alertDialogBuilder.setPositiveButton("Ok") { dialog, which ->
            val intent = Intent(this@BoletoCD, EscolherComoPagar::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        val dialog1 = alertDialogBuilder.create()
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show()
    }

    override fun onStop() {
        Log.i(TAG, "onStop()")
        super.onStop()
        // Dismisses the lookup progress dialog when the activity stops, because the request
        // callbacks only hide it.
        dialog?.dismiss()
    }

}
