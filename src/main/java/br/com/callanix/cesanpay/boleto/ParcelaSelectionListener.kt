/*
 * Callback through which the installment sheet returns the chosen JSON entry.
 */
package br.com.callanix.cesanpay.boleto

import org.json.JSONException
import org.json.JSONObject

interface ParcelaSelectionListener {
    @Throws(JSONException::class)
    fun onParcelaSelected(parcela: JSONObject)
}
