/*
 * Defines a plain POST JSON request for the auth call, adding no headers or retry settings to
 * Volley's JsonObjectRequest.
 */
package br.com.callanix.cesanpay.data

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class AuthJsonObjectRequest(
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
)
