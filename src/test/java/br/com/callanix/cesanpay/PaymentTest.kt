/*
 * Tests the three pay screens and the receipt screen. Each payment starts from pay, which stores
 * the type, brand, CPF and passAuth, then opens the screen with the line and type as extras. The
 * test then waits for the screen's server replies and acts on the screen. Finally it checks the
 * single payment the server recorded and what StandInPrinter.printed holds. payInInstallments and
 * typePassword drive card and cash payments, and receipt launches ImpressaoFinal straight from a
 * built reply to test printing on its own.
 */
package br.com.callanix.cesanpay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import br.com.callanix.cesanpay.main.MainWl
import br.com.callanix.cesanpay.pay.CodigoDeBarrasLido
import br.com.callanix.cesanpay.pay.PagarComDinheiro
import br.com.callanix.cesanpay.pay.PagarComPix
import br.com.callanix.cesanpay.print.ImpressaoFinal
import br.com.ralvelio.a900.providers.TransactionProvider
import com.pax.dal.StandInPrinter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PaymentTest : AppTest() {

    private fun <T : Activity> pay(cls: Class<T>, tipo: String, linha: String, cpf: String): T {
        // passAuth 4321 is the value typePassword must match to pay in cash. The type is both
        // stored and passed as an extra.
        prefs("tipoPagamento" to tipo, "bandeira" to "Visa", "cpf" to cpf, "passAuth" to "4321")
        return launch(cls, Intent(app, cls).putExtra("barCode", linha).putExtra("tipoPagamento", tipo))
    }

    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** Waits for the installments, picks [n] and presses pay. */
    private fun payInInstallments(a: CodigoDeBarrasLido, n: Int): Spinner {
        waitUntil("the installments") { visible(a, R.id.selectParcelas) }
        val spinner = a.findViewById<Spinner>(R.id.selectParcelas)!!
        // Position n means n installments, because position 0 is the placeholder row; picking 3
        // gives parcelas 3 in the payment record.
        spinner.setSelection(n)
        waitUntil("the pay button") { visible(a, R.id.buttonPagar) }
        click(a, R.id.buttonPagar)
        return spinner
    }

    private fun typePassword(a: PagarComDinheiro, password: String) {
        // The cash button appears only once the screen has loaded. The password is typed into the
        // dialog that the button opens.
        waitUntil("the cash pay button") { visible(a, R.id.buttonPagarComDinheiro) }
        click(a, R.id.buttonPagarComDinheiro)
        dialog()!!.findViewById<EditText>(R.id.editPassToCheck)!!.setText(password)
        dialog()!!.findViewById<View>(R.id.btnCheckPassword)!!.performClick()
        // Idling lets the password check's outcome, a payment or a refusal, happen before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertReceiptPrinted() {
        // The receipt is printed as an image first, followed by text lines.
        assertTrue(StandInPrinter.printed[0] is Bitmap)
        assertTrue((StandInPrinter.printed[1] as String).contains("WWW.RECIBOS.EXAMPLE"))
    }

    @Test
    fun cardSaleInInstallmentsPrintsReceipt() {
        val a = pay(CodigoDeBarrasLido::class.java, "1", "828800000022999901232021612200000006000004512073", "048.372.916-78")
        val spinner = payInInstallments(a, 3)
        assertEquals(13, spinner.adapter.count) // Visa's 12 installments + the placeholder row
        // Visa's 3x rate (3,19%) from the server, not its service rate (2,99%)
        assertTrue(text(a.window.decorView, R.id.textResumoParcela).matches(Regex("(?s)3x de R.*\nTaxa:\\D*3,19%.*")))

        next(ImpressaoFinal::class.java)
        // single fails unless exactly one payment reached the server. AA marks an approved sale,
        // and AN a declined one, as the declined test shows.
        val p = server.payments().single()
        assertEquals("/pax/responsePax", p.getString("path"))
        assertEquals("AA", p.getString("statusAuth"))
        assertEquals("3", p.getString("parcelas"))
        assertEquals("3.19", p.getString("taxaParcela"))
        assertReceiptPrinted()
    }

    @Test
    fun cashWithOperatorPasswordPrintsReceipt() {
        // Location permission is granted and a GPS fix is simulated, so the cash payment record
        // carries this latitude and longitude.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = pay(PagarComDinheiro::class.java, "3", "826600000002649001232028612200000000000004512034", "111.444.777-35")
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -20.3155; longitude = -40.3128 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        typePassword(a, "4321")

        val receipt = next(ImpressaoFinal::class.java)
        assertEquals("3", receipt.intent.getStringExtra("tipoPagamento"))
        val p = server.payments().single()
        assertEquals("/pax/payCash", p.getString("path"))
        // Amounts are sent as plain decimals with a dot: 64.9, not 64,90.
        assertEquals("64.9", p.getString("valorTotal"))
        assertEquals("-20.3155", p.getString("lat"))
        assertEquals("-40.3128", p.getString("lng"))
        assertReceiptPrinted()
    }

    @Test
    fun pixWithFeePrintsReceipt() {
        // 29.51 + 2.50 is 32.010000000000005 in binary floating point
        val a = pay(PagarComPix::class.java, "4", "826000000008295101232029612200000000000004512117", "123.456.789-09")
        waitUntil("the PIX pay button") { a.findViewById<View>(R.id.buttonPagarComPix)!!.isEnabled }
        // The fee and total are shown in Brazilian format with the sum rounded to cents. 29.51 +
        // 2.50 shows as 32,01 and is recorded as 32.01.
        assertEquals("2,50", text(a.window.decorView, R.id.pixTextViewTaxa).substringAfter("R$").trim())
        assertEquals("32,01", text(a.window.decorView, R.id.pixTextViewTotal).substringAfter("R$").trim())
        click(a, R.id.buttonPagarComPix)

        next(ImpressaoFinal::class.java)
        val p = server.payments().single()
        assertEquals("AA", p.getString("statusAuth"))
        assertEquals("32.01", p.getString("valorTotal"))
        assertEquals("4", p.getString("tipoPagamento"))
        assertReceiptPrinted()
    }

    @Test
    fun payScreensRefuseLinesTheyCannotPay() {
        // The server reports this line as paid. The cash and PIX screens must both show the paid
        // message and hide their pay button.
        val paid = "826400000004999001232027611200000002000004512992"
        for ((cls, button) in listOf(PagarComDinheiro::class.java to R.id.buttonPagarComDinheiro,
                PagarComPix::class.java to R.id.buttonPagarComPix)) {
            val a = pay(cls, if (cls == PagarComPix::class.java) "4" else "3", paid, "529.982.247-25")
            waitUntil("the paid message on ${cls.simpleName}") {
                dialog()!!.isShowing && dialogTexts().contains("Esta fatura consta como paga em nosso sistema.")
            }
            assertFalse(cls.simpleName, visible(a, button))
            // Dismissed so that the next screen's wait sees its own dialog, not this one.
            dialog()!!.dismiss()
        }

        // A line of 48 threes is refused before the installments request is ever made.
        pay(CodigoDeBarrasLido::class.java, "1", "3".repeat(48), "529.982.247-25")
        assertTrue(dialogTexts().contains("Somente é permitido Contas de Consumo."))
        assertFalse(server.requestPaths().contains("/pax/getParcelasPax"))

        server.stop() // the token request fails
        pay(CodigoDeBarrasLido::class.java, "1", "826900000009874501232027612200000000000004512018", "529.982.247-25")
        waitUntil("the failed token's message") { dialogTexts().contains("Erro ao enviar solicitação") }
    }

    @Test
    fun declinedSaleAndWrongCashPasswordPayNothing() {
        // The next card sale is declined. The screen still records it on the server with status AN
        // and the decline message, and opens no receipt.
        TransactionProvider.declineNext = true
        payInInstallments(pay(CodigoDeBarrasLido::class.java, "1", "826000000008231001232025612200000000000004512091", "390.533.447-05"), 1)
        waitUntil("the declined sale's record") { server.payments().isNotEmpty() && !dialog()!!.isShowing }
        val p = server.payments().single()
        assertEquals("AN", p.getString("statusAuth"))
        assertEquals(TransactionProvider.DECLINED_MESSAGE, p.getString("message"))
        assertNull(shadowOf(app).nextStartedActivity)

        // A wrong password, 1111 against the stored 4321, sends no cash payment, so the record
        // count stays at the one declined sale.
        typePassword(pay(PagarComDinheiro::class.java, "3", "838200000126500003452028612300000008000033101086", "390.533.447-05"), "1111")
        assertTrue(dialogTexts().contains("A senha não confere!"))
        assertFalse(server.requestPaths().contains("/pax/payCash"))
        assertEquals(1, server.payments().size)
    }

    private fun receipt(tipo: String): ImpressaoFinal {
        // The reply nests data as a JSON string inside retorno. Only formaPgto changes with the
        // type.
        val data = JSONObject().put("dataHora", "10/11/2026 14:05:09").put("empresa", "SANEAR AGUAS DO VALE")
            .put("codBarP1", "82820000000-5 76540123202-5").put("codBarP2", "56122000000-6 00000451210-3")
            .put("formaPgto", if (tipo == "3") "DINHEIRO" else "CREDITO").put("bandeira", "ELO")
            .put("numeroCartao", "**** **** **** 1234").put("cpfConta", "714.602.380-01").put("tipoPagamento", "A VISTA")
            .put("parcelas", "1").put("jurosCartao", "R$ 0,00").put("valorParcela", "R$ 79,21")
            .put("valorFatura", "R$ 76,54").put("taxaServico", "R$ 2,67").put("valorTotal", "R$ 79,21")
            .put("autorizacao", "000042").put("nsu", "000000042").put("autenticacao", "A1B2C3D4E5F6").put("isCesan", "0")
        val retorno = JSONObject().put("status", 200).put("message", "").put("data", data.toString())
        return launch(ImpressaoFinal::class.java, Intent(app, ImpressaoFinal::class.java)
            .putExtra("tipoPagamento", tipo).putExtra("retorno", retorno.toString()))
    }

    @Test
    fun receiptPrintsCardOrCashLayoutAndGoesHome() {
        receipt("1")
        // toList copies what has been printed so far, so the card and cash output can still be
        // compared after the second receipt.
        val card = StandInPrinter.printed.toList()
        val cash = receipt("3").let { StandInPrinter.printed.toList() }
        assertEquals("  WWW.RECIBOS.EXAMPLE   \n", card[1])
        assertEquals(card[1], cash[1])
        // Both layouts print the same text line but different images.
        assertFalse((card[0] as Bitmap).sameAs(cash[0] as Bitmap))

        val home = receipt("1")
        click(home, R.id.btnVoltarInicio)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainWl::class.java.name, started.component!!.className)
        // The home intent must carry FLAG_ACTIVITY_CLEAR_TOP; masking with and checks only that
        // bit.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Cleared first so that the empty check sees only this receipt. With no paper, a dialog
        // asks to check the roll and nothing is printed.
        StandInPrinter.printed.clear()
        StandInPrinter.noPaper = true
        receipt("1")
        assertTrue(dialogTexts().contains("Verifique se tem bobina"))
        assertTrue(StandInPrinter.printed.isEmpty())
    }
}
