/*
 * Holds one bill for display. Most amounts and dates are ready-made strings, valorCalc is the
 * numeric amount, origemFatura is a code and isPay is a string flag, where the adapter treats "1"
 * as paid.
 */
package br.com.callanix.cesanpay.data

data class FaturaCesan(val dataVencimento: String,
                       val valor: String,
                       val valorCalc : Double,
                       val mesReferencia : String,
                       val diasEmAberto : String,
                       val juros : String,
                       val multa : String,
                       val desconto : String,
                       val linhaDigitavel : String,
                       val origemFatura : Int,
                       val isPay : String,
                       val parcelamento : String,
                       val parcela : String
                        )
