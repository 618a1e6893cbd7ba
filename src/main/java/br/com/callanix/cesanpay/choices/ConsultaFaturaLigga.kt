/*
 * Looks up a customer's Ligga invoices from a CPF saved in shared data and shows them in a list.
 * onCreate reads the payment type and the CPF once, wires the list click handler, then calls
 * consultarFatura, which shows the progress bar and sends a JSON request through ApiManager. On
 * success the response goes through parseJson into FaturaLiggaData items and then to
 * exibirFaturas. On failure errorMessage is built and exibirFaturas gets an empty list. The
 * adapter field is shared state: the click handler reads items from whichever adapter
 * exibirFaturas last set.
 */
package br.com.callanix.cesanpay.choices

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.boleto.BoletoCD
import br.com.callanix.cesanpay.boleto.PixBoleto
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.FaturaLiggaAdapter
import br.com.callanix.cesanpay.data.FaturaLiggaData
import br.com.callanix.cesanpay.data.pax_serial

import org.json.JSONException
import org.json.JSONObject

/**
 * Lists Ligga invoices for the CPF saved under "consultaLiggaCpf". Tapping an invoice opens
 * PixBoleto for PIX ("4") and BoletoCD otherwise, for that invoice.
 */
class ConsultaFaturaLigga : AppCompatActivity() {

    private val TAG = this::class.java.simpleName
    private lateinit var apiManager: ApiManager
    private var adapter: FaturaLiggaAdapter? = null
    /**
     * Text shown in the empty-state view. It stays empty unless the error callback fills it, so an
     * empty successful result shows a blank message.
     */
    private var errorMessage = ""
    private var cpfToConsult = ""
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consulta_fatura_ligga)
        supportActionBar!!.title = "BCPay - Consulta fatura Ligga"
        val c = this // context
        // Read once here, so this same value picks the target screen for every click while the
        // activity lives.
        val tipoPagamento =
            DadosGlobais.init(context = c).getDadoShared(chave = "tipoPagamento")
        cpfToConsult =
            (DadosGlobais.init(context = c).getDadoShared(chave = "consultaLiggaCpf")).toString()

        apiManager = ApiManager(context = c)

        // Inicializa o progress
        progressBar = findViewById(R.id.progressFaturaLigga)

        val listView = findViewById<ListView>(R.id.listViewFaturaLigga)
        // Position indexes into the adapter's list, and items exist to click only after
        // exibirFaturas has set an adapter.
        listView.setOnItemClickListener { _, _, position, _ ->
            val fatura = adapter?.getItem(position)
            // Lógica ao clicar em uma fatura
            Log.i(TAG, "clicou!!!");
            Log.i(TAG, "${fatura}");
            // Written before startActivity, so the value is already in shared data when the next
            // screen is created.
            DadosGlobais.init(context = c).gravarDadoShared("isConsulta", "ligga")
            // Type "4" opens PixBoleto. Any other value, including a missing one, opens BoletoCD.
            val intent = Intent(c, if (tipoPagamento == "4") PixBoleto::class.java else BoletoCD::class.java);
            // The invoice's idTituloBanco is what gets passed on under the barCode key.
            intent.putExtra("barCode", fatura?.idTituloBanco.toString());
            intent.putExtra("tipoPagamento", tipoPagamento);
            startActivity(intent)
        }

        consultarFatura()
    }

    private fun consultarFatura() {
        // Mostrar ProgressBar
        progressBar.visibility = View.VISIBLE

        // Request body: the API name, the CPF as its option, and the device serial from
        // pax_serial.
        val data = JSONObject()
        data.put(
            "apiCall",
            "apiLigga"
        )
        data.put(
            "apiCallOptions",
            cpfToConsult
        )
        data.put(
            "serialPax",
            pax_serial
        )

        // The first lambda handles success and the second handles errors. Both hide the progress
        // bar before rendering.
        apiManager.consultaFaturaLigga(data,
            { response ->
                // Ocultar ProgressBar
                progressBar.visibility = View.GONE

                val faturas = parseJson(response)
                exibirFaturas(faturas)
            },
            { error ->
                val statusCode = error.networkResponse?.statusCode ?: -1
                val errorMessage = error.networkResponse?.data?.let { String(it) } ?: ""
                // Without a response (timeout, no connection) or with a body that is not JSON, the
                // generic message is shown instead of the server's.
                val statusMessage = try {
                    JSONObject(errorMessage).getString("message")
                } catch (e: JSONException) {
                    "Ocorreu um erro inesperado. Tente novamente mais tarde."
                }
                // Example: no response gives "-1 - Ocorreu um erro inesperado. Tente novamente
                // mais tarde.", and a 400 with body {"message":"X"} gives "400 - X". This assigns
                // the field, not the local errorMessage that shadows it above.
                this.errorMessage = "$statusCode - $statusMessage"

                // Ocultar ProgressBar
                progressBar.visibility = View.GONE
                exibirFaturas(emptyList())
            }
        )
    }

    private fun parseJson(json: JSONObject): List<FaturaLiggaData> {
        val faturas = mutableListOf<FaturaLiggaData>()
        // The payload sits under "message" and the status under "codigo", and both are read before
        // the status check.
        val data = json.getJSONObject("message")
        val code = json.getInt("codigo")
        // Any codigo other than 200 yields an empty list, which exibirFaturas shows as the empty
        // state.
        if (code == 200) {
            val data = data.getJSONArray("data")
            // Each array element becomes one FaturaLiggaData in array order. diasEmAberto is read
            // as an int and every other field as a string.
            for (i in 0 until data.length()) {
                val fatura = data.getJSONObject(i)
                faturas.add(
                    FaturaLiggaData(
                        nome = fatura.getString("nome"),
                        dataVencimento = fatura.getString("dataVencimento"),
                        valor = fatura.getString("valor"),
                        juros = fatura.getString("juros"),
                        diasEmAberto = fatura.getInt("diasEmAberto"),
                        valorTotal = fatura.getString("valorTotal"),
                        idTituloBanco = fatura.getString("idTituloBanco"),
                    )
                )
            }
        }
        return faturas
    }

    private fun exibirFaturas(faturas: List<FaturaLiggaData>) {
        val listView = findViewById<ListView>(R.id.listViewFaturaLigga)
        if (faturas.isEmpty()) {
            findViewById<TextView>(R.id.listViewFaturaLiggaVazio).text = errorMessage
            findViewById<View>(R.id.listViewFaturaLiggaVazio).visibility = View.VISIBLE
        } else {
            // Kept in the field so that the click listener's getItem reads from this same list.
            adapter = FaturaLiggaAdapter(this, faturas)
            listView.adapter = adapter
        }
    }
}
