/*
 * Lists past transactions fetched from the API and reprints the receipt for whichever one the user
 * taps. The activity's onCreate sets a styled action bar title, creates the shared apiManager,
 * then calls fetchTransacoes. fetchTransacoes starts an auth request and a receipts request,
 * parses each entry of the receipts response into a Transacao and passes the list to a callback.
 * That callback switches between the list and an empty-state view, and gives each row a click
 * handler. The handler packs the transaction back into a JSONObject and hands it to either the
 * cash or the card reprint function.
 */
package br.com.callanix.cesanpay.comprovantes

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.CustomTypefaceSpan
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.Transacao
import br.com.callanix.cesanpay.data.TransacaoAdapter
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.print.printReciboCashReprint
import br.com.callanix.cesanpay.print.printReciboReprint
import org.json.JSONObject

/**
 * Top-level and lateinit, so it holds no value until Comprovantes.onCreate assigns it, and
 * fetchTransacoes depends on that; reading it earlier throws UninitializedPropertyAccessException.
 */
internal lateinit var apiManager: ApiManager

class Comprovantes : AppCompatActivity() {
    /**
     * Resolves to the runtime class name, "Comprovantes", and serves as the tag for both Log and
     * LogManager entries.
     */
    private val TAG = javaClass.simpleName

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comprovantes)
        // Set action bar title
        val actionBar = supportActionBar
        if (actionBar != null) {
            val title = "$APP_NAME - Comprovantes"

            // Get the Roboto Condensed font from resources
            val typeface: Typeface? = ResourcesCompat.getFont(this, R.font.robotocondensedregular)

            // Create a SpannableString for the title
            val spannableTitle = SpannableString(title)
            // The span runs from index 0 to title.length, so the font covers the whole title.
            // EXCLUSIVE_EXCLUSIVE keeps the font from extending to text inserted at either edge.
            spannableTitle.setSpan(
                CustomTypefaceSpan(typeface),
                0,
                title.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Set the title on the ActionBar
            actionBar.title = spannableTitle

        }
        // Initialize ApiManager
        apiManager = ApiManager(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewComprovantes)
        val emptyView = findViewById<TextView>(R.id.reprintEmptyView)

        // A RecyclerView with no layout manager lays out no items, so one is attached before any
        // adapter is set.
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The lambda runs only when the receipts request succeeds and its data parses. On an error
        // the callback is never called, so both views keep whatever visibility the layout gives
        // them.
        fetchTransacoes { transacoes ->
            if (transacoes.isEmpty()) {
                // With an empty data array the list is hidden and the reprintEmptyView text is
                // shown instead.
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE

                // The click lambda receives the tapped Transacao. It rebuilds a JSONObject whose
                // keys match the Transacao field names, except that dataHora is stored under
                // "dataOperacao".
                val adapter = TransacaoAdapter(transacoes) { transacao ->
                    val jsonData = JSONObject().apply {
                        put("dataOperacao", transacao.dataHora)
                        put("empresa", transacao.empresa)
                        put("codBarP1", transacao.codBarP1)
                        put("codBarP2", transacao.codBarP2)
                        put("formaPgto", transacao.formaPgto)
                        put("bandeira", transacao.bandeira)
                        put("numeroCartao", transacao.numeroCartao)
                        put("cpfConta", transacao.cpfConta)
                        put("tipoPagamento", transacao.tipoPagamento)
                        put("parcelas", transacao.parcelas)
                        put("valorFatura", transacao.valorFatura)
                        put("taxaServico", transacao.taxaServico)
                        put("jurosCartao", transacao.jurosCartao)
                        put("valorTotal", transacao.valorTotal)
                        put("valorParcela", transacao.valorParcela)
                        put("autorizacao", transacao.autorizacao)
                        put("nsu", transacao.nsu)
                        put("autenticacao", transacao.autenticacao)
                        put("isCesan", transacao.isCesan)
                        put("matriculaCesan", transacao.matriculaCesan)
                        put("referenciaCesan", transacao.referenciaCesan)
                        put("origemCesan", transacao.origemCesan)
                        put("parcelamentoCesan", transacao.parcelamentoCesan)
                        put("codigoParcCesan", transacao.codigoParcCesan)
                        put("parcelaParcCesan", transacao.parcelaParcCesan)
                    }
                    // This is an exact, case-sensitive match on the server's formaPgto string. For
                    // example, "DINHEIRO" goes to the cash reprint, while "dinheiro" or a card
                    // value such as "CREDITO" goes to printReciboReprint.
                    if (transacao.formaPgto == "DINHEIRO") {
                        printReciboCashReprint(applicationContext, jsonData, this)
                    } else {
                        printReciboReprint(applicationContext, jsonData, this)
                    }
                }
                recyclerView.adapter = adapter
            }
        }
    }

    /**
     * Returns results only through callback, and only on success; the function itself returns
     * nothing.
     */
    private fun fetchTransacoes(callback: (List<Transacao>) -> Unit) {
        // The credentials come from data-layer constants and are sent as the auth request body.
        val jsonData = JSONObject().apply {
            put("username", API_USERNAME)
            put("password", API_PASSWORD)
        }
        // The shared pax_auth is set only when the response status is 200. Any other status reads
        // the server's "message" and writes it to LogManager, and network-level errors are logged
        // the same way.
        apiManager.auth(
            jsonData,
            onSuccess = { response ->
                // The response carries the access token, so only its status is logged
                Log.i(TAG, "Response status: ${response.optInt("status")}")
                if (response.getInt("status") == 200) {
                    pax_auth = response.getString("access_token")
                } else {
                    val errMessage = response.getString("message")
                    LogManager.log(errMessage, TAG, applicationContext)
                }
            },
            onError = { errorMessage ->
                LogManager.log(errorMessage, TAG, applicationContext)
            })
        // getComprovantes is called right after auth is issued, inside the same method. onSuccess
        // expects a top-level "data" array in the response.
        apiManager.getComprovantes(
            onSuccess = { response ->
                Log.i(TAG, "getComprovantes: $response")
                val dataArray = response.getJSONArray("data") // Access "data" key
                val transacoesList = mutableListOf<Transacao>()

                for (i in 0 until dataArray.length()) {
                    // getString and getInt throw JSONException when a key is missing or has the
                    // wrong type, so each of these fields is required in every entry. The six
                    // Cesan-specific fields use optString, which returns an empty string when the
                    // key is absent. Entries without Cesan data therefore still parse.
                    val obj = dataArray.getJSONObject(i)
                    val transacao = Transacao(
                        dataHora = obj.getString("dataHora"),
                        empresa = obj.getString("empresa"),
                        codBarP1 = obj.getString("codBarP1"),
                        codBarP2 = obj.getString("codBarP2"),
                        formaPgto = obj.getString("formaPgto"),
                        bandeira = obj.getString("bandeira"),
                        numeroCartao = obj.getString("numeroCartao"),
                        cpfConta = obj.getString("cpfConta"),
                        tipoPagamento = obj.getString("tipoPagamento"),
                        parcelas = obj.getInt("parcelas"),
                        valorFatura = obj.getString("valorFatura"),
                        taxaServico = obj.getString("taxaServico"),
                        jurosCartao = obj.getString("jurosCartao"),
                        valorTotal = obj.getString("valorTotal"),
                        valorParcela = obj.getString("valorParcela"),
                        autorizacao = obj.getString("autorizacao"),
                        nsu = obj.getString("nsu"),
                        autenticacao = obj.getString("autenticacao"),
                        isCesan = obj.getString("isCesan"),
                        matriculaCesan = obj.optString("matriculaCesan"),
                        referenciaCesan = obj.optString("referenciaCesan"),
                        origemCesan = obj.optString("origemCesan"),
                        parcelamentoCesan = obj.optString("parcelamentoCesan"),
                        codigoParcCesan = obj.optString("codigoParcCesan"),
                        parcelaParcCesan = obj.optString("parcelaParcCesan")
                    )
                    // Entries are appended in array order, so the list shows rows in the order the
                    // server returns them.
                    transacoesList.add(transacao)
                }
                Log.i(TAG, "transacoes: $transacoesList")

                callback(transacoesList)
            },
            onError = { errorMessage ->
                Log.i("Comprovantes", "Erro ao buscar comprovantes: $errorMessage")
            }
        )
    }

}
