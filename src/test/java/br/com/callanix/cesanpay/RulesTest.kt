/*
 * Unit tests of the rules that need no screen. They cover CPF validation, modulo 10 and 11 check
 * digits, turning a 44-digit barcode into the 48-digit line and checking one typed block. They
 * also cover splitting the line and reading its amount, money formatting, the installment option
 * text and invoice origin names.
 */
package br.com.callanix.cesanpay

import br.com.callanix.cesanpay.commons.BarcodeFunctions
import br.com.callanix.cesanpay.commons.CPFUtil
import br.com.callanix.cesanpay.commons.getOrigemFaturaCesan
import br.com.callanix.cesanpay.data.DataParcelas
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    /**
     * mod10Line has 6 as its third digit and mod11Line has 8. validaCodBarUnique below takes that
     * digit, and blocks are checked by modulo 10 for 6 and by modulo 11 for 8.
     */
    private val mod10Line = "826400000004500007772022612200000000000000000778" // NOCO
    private val mod11Line = "838200000126500003452028612300000008000033101086" // B08, 1250.00

    @Test
    fun cpfNeedsElevenDigitsAndBothCheckDigits() {
        assertTrue(CPFUtil.ValidateCPF("04837291678"))
        assertTrue(CPFUtil.ValidateCPF("048.372.916-78"))
        assertFalse(CPFUtil.ValidateCPF("52998224724"))
        assertFalse(CPFUtil.ValidateCPF("529.982.247-4"))
        assertFalse(CPFUtil.ValidateCPF("048.372.916-7X"))
    }

    @Test
    fun checkDigitsFollowFebrabanModulo10And11() {
        // modulo 11: weights 2..9 from the right; remainder 0 or 1 -> 0, remainder 10 -> 1
        val mod11 = mapOf("12" to 4, "5" to 1, "6" to 0, "0" to 0, "1111111111" to 6, "83820000012" to 6)
        mod11.forEach { (n, dv) ->
            assertEquals(n, dv, CPFUtil.mod11(n))
            assertEquals(n, dv, CPFUtil.modulo11(n))
        }
        // modulo 10: weights 2,1 from the right, digits of each product added
        val mod10 = mapOf("12" to 5, "5" to 9, "9" to 1, "0" to 0, "82640000000" to 4)
        mod10.forEach { (n, dv) -> assertEquals(n, dv, CPFUtil.modulo10(n)) }
    }

    @Test
    fun barcodeOf44DigitsBecomesTheLine() {
        // Each 11-digit block gains its check digit. 82640000000 takes 4, the modulo 10 case
        // above, and becomes the line's first block 826400000004. A 48-digit line passes
        // unchanged, and any other length gives an empty string.
        assertEquals(mod10Line, BarcodeFunctions.validaCodBar("82640000000500007772026122000000000000000077"))
        assertEquals(mod11Line, BarcodeFunctions.validaCodBar("83820000012500003452026123000000000003310108"))
        assertEquals(mod11Line, BarcodeFunctions.validaCodBar(mod11Line))
        assertEquals("", BarcodeFunctions.validaCodBar(mod11Line.dropLast(1)))
        assertEquals("", BarcodeFunctions.validaCodBar("8382000001265000034520286123"))
    }

    @Test
    fun typedBlockIsCheckedWithTheModuloOfTheLine() {
        // The second argument is the line's third digit. 500003452028 passes modulo 11 and
        // 612200000000 passes modulo 10; a changed last digit or any non-digit makes the check
        // false.
        assertTrue(BarcodeFunctions.validaCodBarUnique("500003452028", "8"))
        assertFalse(BarcodeFunctions.validaCodBarUnique("500003452029", "8"))
        assertTrue(BarcodeFunctions.validaCodBarUnique("612200000000", "6"))
        assertFalse(BarcodeFunctions.validaCodBarUnique("612200000001", "6"))
        assertFalse(BarcodeFunctions.validaCodBarUnique("61220a000000", "6"))
    }

    @Test
    fun lineIsSplitIntoBlocksAndItsAmountRead() {
        // Each 12-digit block is shown as its 11 digits, a dash and its check digit.
        assertArrayEquals(
            arrayOf("82820000000-5", "76540123202-5", "61220000000-6", "00000451210-3"),
            BarcodeFunctions.getPartsCodBar("828200000005765401232025612200000006000004512103")
        )
        val valor = BarcodeFunctions.getValorBarcode(mod11Line)
        // The amount comes back both as display text, 1.250,00, and as a zero-padded value with a
        // dot, 000001250.00.
        assertEquals("1.250,00", valor[0])
        assertEquals("000001250.00", valor[1])
        assertEquals("0,50", BarcodeFunctions.formataValorBr(0.5))

        // An R$ prefix is accepted and the comma is read as the decimal mark. A thousands dot, or
        // no digits at all, gives -1.
        assertEquals(1250, BarcodeFunctions.converterStringParaCentavos("R$ 12,50"))
        assertEquals(29, BarcodeFunctions.converterStringParaCentavos("0,29")) // 0.29 * 100 is 28.999999999999996
        assertEquals(-1, BarcodeFunctions.converterStringParaCentavos("1.234,56"))
        assertEquals(-1, BarcodeFunctions.converterStringParaCentavos("R$"))
    }

    @Test
    fun installmentOptionText() {
        // Zero installments gives the placeholder row. One installment shows the fifth argument as
        // its value and the third as the revolving rate. More installments show the fifth argument
        // divided by n (318.06 / 3 = 106.02), the fourth as the rate and the fifth as the total,
        // ending with a space.
        assertEquals("Clique para escolher as parcelas...", DataParcelas(0, 64.90, 2.99, 0.0, 0.0, 0.0).toString())
        assertEquals("1x de R$ 90,06 - Rotativo: 2,99%", DataParcelas(1, 87.45, 2.99, 0.0, 90.06, 2.61).toString())
        assertEquals(
            "3x de R$ 106,02 - Taxa: 3,19% - Total: R$ 318,06 ",
            DataParcelas(3, 299.99, 2.99, 3.19, 318.06, 18.07).toString()
        )
    }

    @Test
    fun cesanInvoiceOrigin() {
        assertEquals("Fatura de Água", getOrigemFaturaCesan(1))
        assertEquals("Fatura de Notif.", getOrigemFaturaCesan(3))
        assertEquals("Fatura Parcelamento", getOrigemFaturaCesan(7))
        assertEquals(" Fat. Avulsa-Out.Serv.", getOrigemFaturaCesan(10))
        // Codes without a name come back as their number, and null comes back as the text null.
        assertEquals("5", getOrigemFaturaCesan(5))
        assertEquals("null", getOrigemFaturaCesan(null))
    }
}
