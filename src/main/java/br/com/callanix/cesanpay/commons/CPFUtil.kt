/*
 * Check-digit arithmetic on digit strings. ValidateCPF checks both verifier digits of a CPF, while
 * mod11, modulo11 and modulo10 each return one check digit from 0 to 9 for a digit string of any
 * length. All of them weight digits starting from the rightmost.
 */
package br.com.callanix.cesanpay.commons

class CPFUtil {
    companion object {

        fun removerPontos(cpf: String): String {
            return cpf.replace(".", "").replace("-", "") // Remove pontos e hífens
        }

        /**
         * Strips dots and hyphens and requires exactly 11 digits. The first verifier comes from
         * the nine leading digits weighted 10 down to 2, and the second from those nine plus the
         * first verifier weighted 11 down to 2. The result is 11 minus the sum mod 11, with 10 and
         * 11 counted as 0, e.g. a sum of 295 leaves 9, so the digit is 2.
         */
        fun ValidateCPF(cpf: String): Boolean {
            val cpfLimpo = cpf.replace(".", "").replace("-", "") // Remover formatação

            // Verifica se tem 11 dígitos
            if (cpfLimpo.length != 11) {
                return false
            }

            // Verifica se é numérico
            try {
                cpfLimpo.toLong()
            } catch (e: Exception) {
                return false
            }

            val firstDigit = cpfLimpo.substring(9, 10).toInt()
            val secondDigit = cpfLimpo.substring(10, 11).toInt()

            val digits = IntArray(9)
            for (i in 9 downTo 1) {
                digits[i - 1] = cpfLimpo.substring(i - 1, i).toInt()
            }

            val sum1 = digits.mapIndexed { index, value -> value * (10 - index) }.sum()
            val d1 = (11 - sum1 % 11).let { if (it > 9) 0 else it }

            if (d1 != firstDigit) {
                return false
            }

            // copyOf(10) adds a zero slot at index 9, which then holds the first verifier for the
            // second sum.
            val digitsWithFirstVerifier = digits.copyOf(10)
            digitsWithFirstVerifier[9] = firstDigit

            val sum2 = digitsWithFirstVerifier.mapIndexed { index, value -> value * (11 - index) }.sum()
            val d2 = (11 - sum2 % 11).let { if (it > 9) 0 else it }

            return d2 == secondDigit
        }



        /**
         * Weights digits from the right with 2, 3, ... 9, then back to 2, and returns 11 minus the
         * sum mod 11, with 10 and 11 mapped to 0. E.g. '123': 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5,
         * result 6. Non-digits go through getNumericValue instead of throwing.
         */
        fun mod11(numero: String): Int {
            var s = 0;
            var p = 2;
            for (i in numero.length-1 downTo 0) {
                s += Character.getNumericValue(numero[i]) * p++;
                if(p>9) {
                    p = 2;
                }
            }
            s = 11 - s % 11;
            return if (s >= 10) 0 else s;
        }

        /**
         * Same weights and result as mod11, but each character is parsed with toInt, so a
         * non-digit throws NumberFormatException.
         */
        fun modulo11(valor : String) : Int{
            var i:Int;
            var s:Int;
            var p:Int;
            var d:String;
            p = 2;
            s = 0;
            i = valor.length;
            while (i > 0){
                d=valor.substring(i-1,i);
                s = s+p*d.toInt();
                p = p + 1;
                if (p>9) p = 2;
                --i;
            }
            s = 11 - s%11;
            if ((s==10) || (s==11)) return 0;
            else {
                return s;
            }
        }

        /**
         * Doubles every second digit starting with the rightmost and replaces a two-digit product
         * by the sum of its digits. It adds everything and returns the distance to the next
         * multiple of 10, or 0 when already on one. E.g. '79': 9*2 = 18 becomes 9, plus 7 is 16,
         * result 4. An empty string gives 0. str is filled at indexes 1 to length, and slot 0 is
         * never read.
         */
        fun modulo10(num: String): Int {
            var g = num.length + 1
            var mult = 2
            var result = 0
            val str = arrayOfNulls<String>(g)
            var termo = ""

            var i = num.length
            while (i > 0) {
                if (mult % 2 == 0) {
                    termo = num.substring(i - 1, i)

                    str[i] = (termo.toInt() * 2).toString()
                    mult = 1
                } else {
                    termo = num.substring(i - 1, i)
                    str[i] = (termo.toInt() * 1).toString()
                    mult = 2
                }
                --i
            }
            i = g - 1
            while (i > 0) {
                // Products are at most 18, so a1 and a2 are single digits, e.g. 18 becomes 1 + 8 =
                // 9.
                termo = str[i]!!.toInt().toString()
                if (termo.length > 1) {
                    val a1 = termo.substring(0, termo.length - 1)
                    val a2 = termo.substring(termo.length - 1, termo.length)
                    val a3 = a1.toInt() + a2.toInt()
                    str[i] = a3.toString()
                } else {
                    str[i] = termo
                }
                --i
            }
            g -= 1
            i = g
            while (i > 0) {
                result += str[i]!!.toInt()
                --i
            }
            var digito = 10 - result % 10
            if (digito == 10) digito = 0
            return digito
        }


    }
}
