package br.com.callanix.cesanpay.data

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class ConsultaFaturaLiggaJsonObjectRequest(
    url: String,
    requestBody: JSONObject,
    successListener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Method.POST,
    url,
    requestBody,
    successListener,
    errorListener
) {
    /**
     * Only Authorization is sent. pax_auth is read at send time, not when the request is enqueued.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer $pax_auth"
        return headers
    }
}
