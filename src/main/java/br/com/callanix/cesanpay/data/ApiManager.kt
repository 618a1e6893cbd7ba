/*
 * Sends the app's HTTP calls through one shared Volley queue whose HTTPS connections check server
 * certificates against the platform's default trust store. Each public method follows the same
 * path. It joins API_ENDPOINT with a route constant, wraps the caller's callbacks in Volley
 * listeners, builds a request object and enqueues it. Results therefore arrive later through the
 * callbacks, never as return values. Most methods turn a failure into a message string, while
 * checkCodbar and both invoice lookups hand over the raw VolleyError.
 */
package br.com.callanix.cesanpay.data

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ApiManager(context: Context) {

    private val TAG = ApiManager::class.java.simpleName
    /**
     * Built on first use, so the socket factory is created once, by whichever call enqueues the
     * first request. Passing null as HurlStack's URL rewriter leaves every URL unchanged.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context, HurlStack(null, createSslSocketFactory()))
    }

    // cria um SSLSocketFactory que valida o certificado com as autoridades confiáveis do sistema
    private fun createSslSocketFactory(): SSLSocketFactory {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trusted certificate
        // authorities rather than a store bundled with the app.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        val sslContext = SSLContext.getInstance("SSL")
        // Null key managers mean the client presents no certificate of its own, so only the server
        // side is verified.
        sslContext.init(null, trustManagers, SecureRandom())
        return sslContext.socketFactory
    }

    // Envia a requisição de pagamento boleto
    fun enviarPagamentoBoleto(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_BOLETO_PAY

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        // error.message may be null, in which case the text passed to onError ends in "null".
        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        // The request class decides the HTTP method and headers; this method only supplies URL,
        // body and listeners.
        val jsonRequest = EnviarPagamentoBoletoJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Unlike the calls whose request classes read pax_auth, this one receives the bearer token
     * from the caller and hands it to the request object.
     */
    fun enviarPostComBearer(
        bearerToken: String,
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_BOLETO_RECEIVE

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = EnviarPostComBearerJsonObjectRequest(
            url,
            requestBody,
            bearerToken,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }

    // Envia a resposta para o endpoint da API aprovando a transação
    fun responsePax(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_APPROVED

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = ResponsePaxJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )
        // Aumentar o tempo limite de espera e desativar as tentivas
        jsonRequest.retryPolicy = DefaultRetryPolicy(
            15000, // 15 segundos de timeout
            0, // Nenhuma tentativa de repetição
            1f // Multiplicador de tentativas
        )
        // With the policy above, Volley makes a single attempt of up to 15 s. A timed-out approval
        // therefore reaches onError once instead of the same body being posted again.
        requestQueue.add(jsonRequest)
    }

    fun getParcelas(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_GETPARCELAS

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        // No retry policy is set here, so whatever the request class or Volley defaults provide
        // applies.
        val jsonRequest = GetParcelasJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)

    }

    fun pagarCash(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_PAYCASH

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = PagarCashJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

         //Aumentar o tempo limite de espera e desativar as tentivas
        jsonRequest.retryPolicy = DefaultRetryPolicy(
            15000, // 15 segundos de timeout
            0, // Nenhuma tentativa de repetição
            1f // Multiplicador de tentativas
        )

        // Same single 15 s attempt as responsePax. A slow cash payment fails once rather than
        // being resent by Volley.
        requestQueue.add(jsonRequest)
    }

// Consulta a fatura pelo código de barras
    fun checkCodbar(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val url = API_ENDPOINT + API_CHECKCODBAR

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        // The VolleyError is passed through untouched so the caller can inspect its
        // networkResponse status code and body. No message text is built here.
        val errorListener = Response.ErrorListener { error ->
            onError(error)
        }

        val jsonRequest = CheckCodbarJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)

    }

    // Consulta a fatura pelo número do cliente ligga
    fun consultaFaturaLigga(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val url = API_ENDPOINT + API_CONSULT

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError(error)
        }

        val jsonRequest = ConsultaFaturaLiggaJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        // With one retry and multiplier 1f, the first attempt waits 30000 ms. Volley then grows
        // the timeout to 30000 + 30000 × 1 = 60000 ms for the retry, so onError can take about 90
        // s to fire.
        jsonRequest.retryPolicy = DefaultRetryPolicy(
            30000,  // 30 segundos de timeout
            1,      // Até 1 tentativa de repetição
            1f      // Multiplicador de atraso
        )

        requestQueue.add(jsonRequest)

    }

    // Consulta a fatura pelo número do cliente cesan
    fun consultaFaturaCesan(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        // Same route as consultaFaturaLigga. Only the request class differs, and no retry policy
        // is set, so Volley's default applies.
        val url = API_ENDPOINT + API_CONSULT

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError(error)
        }

        val jsonRequest = ConsultaFaturaCesanJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }

    fun getDataVarejo(
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_DATAVAREJO

        // Callers pass no body here. The only field is serialPax, read from pax_serial at the
        // moment the call is made.
        val requestBody = JSONObject().apply {
            put("serialPax", pax_serial)
        }

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = GetDataVarejoJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)

    }

    fun auth(
        requestBody: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_AUTH

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = AuthJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }

    // Função que pode ser usada para enviar todos os logs de uma vez
    fun sendLogsToServer(
        logs: List<String>,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = API_ENDPOINT + API_SENDLOG

        // Cria o JSON array com todos os logs
        val logsArray = JSONArray()
        // Each string becomes its own object. For example, ["a", "b"] becomes
        // {"logs":[{"log":"a"},{"log":"b"}]}, and an empty list still sends {"logs":[]}.
        logs.forEach { log ->
            val logJson = JSONObject().apply {
                put("log", log)
            }
            logsArray.put(logJson)
        }
        // Cria o JSONObject que será enviado com o array de logs
        val requestBody = JSONObject().apply {
            put("logs", logsArray)
        }

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        // The prefix differs from the other methods' messages, so callers can tell a log upload
        // failure apart.
        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar logs: ${error.message}")
        }

        val jsonRequest = SendLogsToServerJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }

    fun getComprovantes(
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {

        val url = API_ENDPOINT + API_COMPROVANTES

        // As in getDataVarejo, the body is built here from pax_serial alone.
        val requestBody = JSONObject().apply {
            put("serialPax", pax_serial)
        }

        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
        }

        val errorListener = Response.ErrorListener { error ->
            onError("Erro ao enviar solicitação: ${error.message}")
        }

        val jsonRequest = GetComprovantesJsonObjectRequest(
            url,
            requestBody,
            successListener,
            errorListener
        )

        requestQueue.add(jsonRequest)
    }
}
