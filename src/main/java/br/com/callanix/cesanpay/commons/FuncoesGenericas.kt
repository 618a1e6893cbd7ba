/*
 * Maps an invoice origin code to a short label; other codes return valor.toString(), so null gives
 * "null".
 */
package br.com.callanix.cesanpay.commons

fun getOrigemFaturaCesan(valor: Int?) : String{
    return when (valor.toString()) {
        "1" -> "Fatura de Água"
        "3" -> "Fatura de Notif."
        "7" -> "Fatura Parcelamento"
        "10" -> " Fat. Avulsa-Out.Serv."
        else -> valor.toString()
    }
}
