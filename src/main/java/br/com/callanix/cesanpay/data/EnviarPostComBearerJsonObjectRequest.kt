/*
 * A Volley POST with a JSON body whose only header is Authorization, built from the token fixed at
 * construction, so a later change to pax_auth does not reach it.
 */
package br.com.callanix.cesanpay.data

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Sends the bearer token it is given, not pax_auth.
 */
class EnviarPostComBearerJsonObjectRequest(
    url: String,
    requestBody: JSONObject,
    private val bearerToken: String,
    successListener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Method.POST,
    url,
    requestBody,
    successListener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer $bearerToken"
        return headers
    }
}
