/*
 * Parses the invoices handed in as JSON text into faturasCesan, shows them through FaturaAdapter
 * and, on a tap, passes the chosen invoice's linhaDigitavel to irParaPagar. irParaPagar is shared
 * with LerCodigoDeBarras, so a scanned code and a listed invoice reach the pay screens with the
 * same two extras, barCode and tipoPagamento. The list is refilled on each onCreate and read by
 * position in the click listener, so the rows and the listener see the same entries.
 */
package br.com.callanix.cesanpay.choices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.data.FaturaAdapter
import br.com.callanix.cesanpay.data.FaturaCesan
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.pay.CodigoDeBarrasLido
import br.com.callanix.cesanpay.pay.PagarComDinheiro
import br.com.callanix.cesanpay.pay.PagarComPix
import org.json.JSONArray

/**
 * Lists the CESAN invoices passed as the "dados" extra (a JSON array as text). A tap sends the
 * invoice's linhaDigitavel to the pay screen for the "tipoPagamento" extra.
 */
class ListFaturasCesan : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_faturas_cesan)
        supportActionBar?.title = "$APP_NAME - Faturas CESAN"

        val tipoPagamento = intent.getStringExtra("tipoPagamento")
        // A missing "dados" extra becomes an empty array and so an empty list; text that is not a
        // JSON array still makes the constructor throw.
        val dados = JSONArray(intent.getStringExtra("dados") ?: "[]")

        // Cleared before refilling so that a later onCreate does not append the same invoices
        // after the ones already held, which would also shift what a position means.
        faturasCesan.clear()
        for (i in 0 until dados.length()) {
            // getJSONObject throws if an element is not an object; the opt getters give "" for an
            // absent string key, 0 for origemFatura and 0.0 for valorCalc.
            val f = dados.getJSONObject(i)
            faturasCesan.add(
                FaturaCesan(
                    dataVencimento = f.optString("dataVencimento"),
                    valor = f.optString("valor"),
                    valorCalc = f.optDouble("valorCalc", 0.0),
                    mesReferencia = f.optString("mesReferencia"),
                    diasEmAberto = f.optString("diasEmAberto"),
                    juros = f.optString("juros"),
                    multa = f.optString("multa"),
                    desconto = f.optString("desconto"),
                    linhaDigitavel = f.optString("linhaDigitavel"),
                    origemFatura = f.optInt("origemFatura"),
                    isPay = f.optString("isPay"),
                    parcelamento = f.optString("parcelamento"),
                    parcela = f.optString("parcela")
                )
            )
        }

        val listView = findViewById<ListView>(R.id.listViewFaturasCesan)
        listView.adapter = FaturaAdapter(this, faturasCesan)
        // position indexes faturasCesan directly, which holds because the adapter was built on
        // that same list.
        listView.setOnItemClickListener { _, _, position, _ ->
            val codigo = faturasCesan[position].linhaDigitavel
            LogManager.log("CODBAR FATURA CESAN: $codigo", TAG, applicationContext)
            // This screen is not finished, so Back from the pay screen returns to the list.
            irParaPagar(this, codigo, tipoPagamento)
        }
    }
}

/**
 * Opens the pay screen for the type, as EscolherComoPagar.gotoWindowPagar does for a typed code:
 * "3" cash, "4" PIX, any other the card screen, with the extras barCode and tipoPagamento.
 */
fun irParaPagar(activity: Activity, codigo: String, tipoPagamento: String?) {
    // A null type, as when the extra was never set, falls to the else branch: irParaPagar(a, code,
    // null) opens CodigoDeBarrasLido.
    val destino = when (tipoPagamento) {
        "3" -> PagarComDinheiro::class.java
        "4" -> PagarComPix::class.java
        else -> CodigoDeBarrasLido::class.java
    }
    val intent = Intent(activity, destino)
    intent.putExtra("barCode", codigo)
    // A null type is stored as a null extra, so the next screen's getStringExtra("tipoPagamento")
    // returns null as well.
    intent.putExtra("tipoPagamento", tipoPagamento)
    activity.startActivity(intent)
}
