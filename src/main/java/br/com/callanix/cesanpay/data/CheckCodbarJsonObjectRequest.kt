/*
 * Defines a POST JSON request that adds a bearer token from pax_auth as its Authorization header.
 */
package br.com.callanix.cesanpay.data

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class CheckCodbarJsonObjectRequest(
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
     * pax_auth is read each time Volley asks for headers, so the token current at send time is
     * used. Content-Type still comes from the base class's body content type.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer $pax_auth"
        return headers
    }


}
