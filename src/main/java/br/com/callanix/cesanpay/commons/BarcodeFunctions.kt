/*
 * Handles the digit line of a barcode. validaCodBar turns a 44-digit code into the 48-digit form
 * by adding a check digit after each 11-digit group. getPartsCodBar splits the 48-digit form into
 * four hyphenated blocks, and validaCodBarUnique checks one block. The check uses CPFUtil.mod11
 * when the selector is '8' or '9' and CPFUtil.modulo10 otherwise. getValorBarcode reads the amount
 * from the 48-digit form, and converterStringParaCentavos turns typed text into cents.
 */
package br.com.callanix.cesanpay.commons

import android.util.Log
import java.text.NumberFormat
import java.util.Locale

class BarcodeFunctions {
    private val TAG = "BarcodeFunctions"
    companion object {

        /**
         * Needs at least 48 characters or subSequence throws. Each 12-character block becomes its
         * 11 data digits, a hyphen and its check digit, e.g. '123456789012' gives '12345678901-2'.
         */
        fun getPartsCodBar(codigoBarras: String): Array<String> {
            return arrayOf(codigoBarras.subSequence(0, 11).toString() + "-" + codigoBarras.subSequence(11, 12), codigoBarras.subSequence(12, 23).toString() + "-" + codigoBarras.subSequence(23, 24), codigoBarras.subSequence(24, 35).toString() + "-" + codigoBarras.subSequence(35, 36), codigoBarras.subSequence(36, 47).toString() + "-" + codigoBarras.subSequence(47, 48)
            )
        }

        /**
         * Needs at least 12 characters, since the slicing sits before the try, and checks the
         * first 11 against the 12th. Any exception inside the try is logged and gives false, as
         * does a mismatch. Both algorithms return one digit from 0 to 9, so a string comparison is
         * enough.
         */
        fun validaCodBarUnique(
            codigoBarras: String,
            digitoVerif: String
        ): Boolean {

            var parte1: String = codigoBarras.subSequence(0, 11).toString()
            var vdigito = codigoBarras.subSequence(11, 12).toString()
            var verdigito: String

            Log.i("validaCodBarTextChanged[0]", parte1 + " - " + vdigito)
            Log.i("validaCodBarTextChanged[0]", "C8: " + (digitoVerif.equals("8")))
            Log.i("validaCodBarTextChanged[0]", "C9: " + (digitoVerif.equals("9")))

            try {
                if ((digitoVerif == "8") || (digitoVerif == "9")) {
                    Log.i("validaCodBarTextChanged[1]", "modulo11")
                    verdigito = CPFUtil.mod11(parte1).toString()
                    Log.i("validaCodBarTextChanged[1]", verdigito)

                } else {
                    Log.i("validaCodBarTextChanged[2]", "modulo10")
                    verdigito = CPFUtil.modulo10(parte1).toString()
                    Log.i("validaCodBarTextChanged[2]", verdigito)

                }
                Log.i("validaCodBarTextChanged[3]", (parte1 + " - " + vdigito + " - " + verdigito))
                if (verdigito == vdigito) {
                    return true
                }
            } catch (e: java.lang.Exception) {
                Log.i("validaCodBarTextChanged[4]", e.message.toString())
            }
            return false
        }

        /**
         * For 44 digits, the slices 0-11, 11-22, 22-33 and 33-44 each get their own check digit
         * appended, giving 4 x 12 = 48 characters. A length of 48 is returned unchanged, and every
         * other length gives an empty string.
         */
        fun validaCodBar(codigoBarras: String): String {
            var parte1: String
            var parte2: String
            var parte3: String
            var parte4: String

            if (codigoBarras.length == 44) {
                // The third character, index 2, selects the algorithm for all four groups.
                if (codigoBarras[2].toString().compareTo("8") == 0 || codigoBarras[2].toString().compareTo(
                        "9"
                    ) == 0
                ) {
                    Log.i("Modulo11", "")
                    parte1 = "" + codigoBarras.subSequence(0, 11) + CPFUtil.mod11(codigoBarras.subSequence(0, 11).toString())
                    parte2 = "" + codigoBarras.subSequence(11, 22) + CPFUtil.mod11(codigoBarras.subSequence(11, 22).toString())
                    parte3 = "" + codigoBarras.subSequence(22, 33) + CPFUtil.mod11(codigoBarras.subSequence(22, 33).toString())
                    parte4 = "" + codigoBarras.subSequence(33, 44) + CPFUtil.mod11(codigoBarras.subSequence(33, 44).toString())
                } else {
                    Log.i("Modulo10", "")
                    parte1 = "" + codigoBarras.subSequence(0, 11) + CPFUtil.modulo10(codigoBarras.subSequence(0, 11).toString())
                    parte2 = "" + codigoBarras.subSequence(11, 22) + CPFUtil.modulo10(codigoBarras.subSequence(11, 22).toString())
                    parte3 = "" + codigoBarras.subSequence(22, 33) + CPFUtil.modulo10(codigoBarras.subSequence(22, 33).toString())
                    parte4 = "" + codigoBarras.subSequence(33, 44) + CPFUtil.modulo10(codigoBarras.subSequence(33, 44).toString())
                }
                Log.i("validaCodBar", parte1)
                Log.i("validaCodBar", parte2)
                Log.i("validaCodBar", parte3)
                Log.i("validaCodBar", parte4)

                return parte1 + parte2 + parte3 + parte4
            } else if (codigoBarras.length == 48) {
                return codigoBarras
            } else {
                return ""
            }
        }

        /**
         * Expects the 48-digit form. Characters 4 to 10 of the first block and 12 to 15 of the
         * second, skipping the check digit at 11, give 11 digits read as 9 integer digits and 2
         * decimals. E.g. '00000012345' becomes '000000123.45', formatted as '123,45'. The
         * formatted value comes first in the result and the dotted raw value second.
         */
        fun getValorBarcode(codigoBarras: String): Array<String> {
            var valorSemFormatacao: String
            var valorFormatado: String

            valorSemFormatacao =
                "" + codigoBarras.subSequence(4, 11) + codigoBarras.subSequence(12, 16)
            valorSemFormatacao = valorSemFormatacao.subSequence(0, 9)
                .toString() + "." + valorSemFormatacao.subSequence(9, 11).toString()
            valorFormatado = formataValorBr(valorSemFormatacao.toFloat().toDouble())

            return arrayOf(valorFormatado, valorSemFormatacao)
        }

        /**
         * pt-BR currency format with the symbol and the space after it stripped, e.g. 1234.5 gives
         * "1.234,50".
         */
        fun formataValorBr(inValor: Double): String {
            val localeBR = Locale("pt", "BR")
            val nf = NumberFormat.getCurrencyInstance(localeBR)
            var r = nf.format(inValor.toFloat())
            r = r.replace(nf.currency.symbol, "").trim()
            return r
        }

        /**
         * Returns the amount in cents, rounded to the nearest cent, e.g. "R$ 12,50" gives 1250 and
         * "0,29" gives 29. Text with both a dot and a comma, such as "1.234,56", becomes
         * "1.234.56", which does not parse, so the result is -1.
         */
        fun converterStringParaCentavos(valorString: String): Int {
            // Remove caracteres não numéricos
            val valorApenasNumeros = valorString.replace("[^0-9.,]".toRegex(), "")

            // Substitui vírgula por ponto para garantir o formato correto
            val valorComPonto = valorApenasNumeros.replace(",", ".")

            // Converte a string para double
            val valorDouble = valorComPonto.toDoubleOrNull()

            // Verifica se a conversão foi bem-sucedida e retorna o valor em centavos
            return valorDouble?.let {
                // Math.round on a Double returns a Long, hence toInt. Rounding absorbs binary
                // error: 0.29 * 100 is 28.999999999999996 and rounds to 29. Empty or digit-free
                // text gives null and so -1.
                Math.round(it * 100).toInt()
            } ?: -1 // Retorna -1 se a conversão falhar
        }


    }
}
