/*
 * End-to-end tests of the slip flows against the in-process API: the Ligga slip search by CPF,
 * paying a slip by card through BoletoCD's installment sheet, paying by PIX through PixBoleto, and
 * the receipts list with reprint. Preferences are written with prefs before the screen that reads
 * them is launched, and screens are opened directly with the extras the app would send. waitUntil
 * drives the main looper until the server's answers have been applied.
 */
package br.com.callanix.cesanpay

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import br.com.callanix.cesanpay.boleto.BoletoCD
import br.com.callanix.cesanpay.boleto.ParcelasBottomSheetDialog
import br.com.callanix.cesanpay.boleto.PixBoleto
import br.com.callanix.cesanpay.choices.ConsultaFaturaLigga
import br.com.callanix.cesanpay.comprovantes.Comprovantes
import br.com.callanix.cesanpay.pay.CodigoDeBarrasLido
import br.com.callanix.cesanpay.print.ImpressaoFinal
import com.pax.dal.StandInPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BoletoTest : AppTest() {

    /** The token the screens below use comes from the login, as on the terminal. */
    private fun <T : android.app.Activity> open(cls: Class<T>, barCode: String) =
        launch(cls, Intent(app, cls).putExtra("barCode", barCode))

    /**
     * Opens the search screen and waits until an adapter has been set, which these tests take as
     * the list being filled.
     */
    private fun ligga(): ListView {
        val list = launch(ConsultaFaturaLigga::class.java).findViewById<ListView>(R.id.listViewFaturaLigga)!!
        waitUntil("the slips") { list.adapter != null }
        return list
    }

    /**
     * performItemClick runs the item listener; the started Intent is then taken from the shadow
     * without launching it, so only its target and extras are checked.
     */
    private fun tap(list: ListView, i: Int): Intent {
        list.performItemClick(null, i, 0)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun liggaSlipsAreListedAndATapOpensTheCardOrPixScreen() {
        logIn()
        // Both keys are the ones TipoPagamento.escolher stores before opening the search screen.
        prefs("tipoPagamento" to "1", "consultaLiggaCpf" to "98765432100")
        var list = ligga()
        assertEquals(2, list.adapter.count) // the paid slip 7001000203 is not listed
        val row = list.adapter.getView(0, null, list)
        assertEquals("Nome: JOAO CARLOS PEREIRA", text(row, R.id.textViewNome))
        assertEquals("   Total: R$ 151,70", text(row, R.id.textViewTotal))
        // Index 1 with type "1" must open BoletoCD carrying that slip's id as barCode.
        var started = tap(list, 1)
        assertEquals(BoletoCD::class.java.name, started.component!!.className)
        assertEquals("7001000202", started.getStringExtra("barCode"))

        // A fresh search screen is launched after the type changes; with "4" the tap must lead to
        // PixBoleto.
        prefs("tipoPagamento" to "4")
        list = ligga()
        started = tap(list, 0)
        assertEquals(PixBoleto::class.java.name, started.component!!.className)
        assertEquals("7001000201", started.getStringExtra("barCode"))
    }

    @Test
    fun liggaSearchErrorShowsTheServerMessageOrAGenericOne() {
        logIn()
        prefs("tipoPagamento" to "1", "consultaLiggaCpf" to "04837291678")
        // Each call opens a new search screen, waits for the empty-list view to appear and returns
        // its text, which holds the code and the message.
        fun error(): String {
            val a = launch(ConsultaFaturaLigga::class.java)
            val empty = a.findViewById<View>(R.id.listViewFaturaLiggaVazio)!!
            waitUntil("the error") { empty.visibility == View.VISIBLE }
            return text(a.window.decorView, R.id.listViewFaturaLiggaVazio)
        }
        assertEquals("404 - Nenhum boleto em aberto para o CPF informado", error())
        server.stop() // no connection: no response body to read the message from
        // With nothing listening, the screen shows code -1 with the generic message.
        assertEquals("-1 - Ocorreu um erro inesperado. Tente novamente mais tarde.", error())
    }

    /** Waits for the slip, opens the installment sheet and returns its list. */
    private fun sheet(b: BoletoCD): ListView {
        // The button becoming enabled is taken as the sign that the slip has loaded.
        waitUntil("the slip") { b.findViewById<View>(R.id.buttonBoletoParcelas)!!.isEnabled }
        click(b, R.id.buttonBoletoParcelas)
        // single() fails the test unless the click added exactly one installment sheet.
        val f = b.supportFragmentManager.fragments.filterIsInstance<ParcelasBottomSheetDialog>().single()
        return f.requireView().findViewById(R.id.listViewBoletoParcelas)
    }

    @Test
    fun slipByCardShowsItsInstallmentsAndForwardsTheChoice() {
        logIn()
        prefs("tipoPagamento" to "1", "cpf" to "39053344705") // no brand on the Ligga path
        val b = open(BoletoCD::class.java, "7001000101")
        val list = sheet(b)
        val v = b.window.decorView
        assertEquals("R$ 102.05", text(v, R.id.textViewBoletoValor))
        assertEquals("05/11/2026", text(v, R.id.textViewBoletoVencimento))
        assertEquals("84670000000-9 99900577202-8", text(v, R.id.cardBoletoText1))
        assertEquals(12, list.adapter.count)
        // The asserted figures agree: 102.05 plus the 2.99% fee is 105.10, 3.19% of that is 3.35,
        // and 105.10 + 3.35 = 108.45 = 3 × 36.15.
        assertEquals("3x de R$ 36.15 (Taxa: 3.19%, Total: 108.45, Juros: 3.35)", list.adapter.getItem(2))

        // The list line uses dot decimals, while the summary shown after the choice uses commas.
        list.performItemClick(null, 2, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.buttonBoletoPagar)!!.visibility)
        assertEquals("3x de R$ 36,15\nTaxa: 3,19%\nTransação: 2,99%\nJuros cartão: R$ 3,35\nTotal: R$ 108,45",
            text(v, R.id.textResumoBoletoParcela))
        click(b, R.id.buttonBoletoPagar)
        val sent = shadowOf(app).nextStartedActivity
        // parcelas travels as a Short extra, so getIntExtra would return its default instead of 3.
        assertEquals(3, sent.getShortExtra("parcelas", 0).toInt())
        assertEquals(108.45, sent.getDoubleExtra("valorTotal", 0.0), 0.0)
        assertEquals(3.19, sent.getDoubleExtra("taxaParcela", 0.0), 0.0)
        assertEquals(3.35, sent.getDoubleExtra("valorJuros", 0.0), 0.0)
        assertEquals(2.99, sent.getDoubleExtra("taxaServico", 0.0), 0.0)
        // The slip id comes in as barCode but leaves as codBar.
        assertEquals("7001000101", sent.getStringExtra("codBar"))

        prefs("tipoPagamento" to "2") // debit: one installment only
        assertEquals(1, sheet(open(BoletoCD::class.java, "7001000102")).adapter.count)
    }

    /** Pays a Ligga slip by PIX through PixBoleto up to the printed receipt. */
    private fun payByPix(idTituloBanco: String): PixBoleto {
        prefs("tipoPagamento" to "4")
        val p = open(PixBoleto::class.java, idTituloBanco)
        // The PIX pay button becomes visible once the slip has loaded.
        waitUntil("the slip") { p.findViewById<View>(R.id.buttonBoletoPagarPix)!!.visibility == View.VISIBLE }
        click(p, R.id.buttonBoletoPagarPix)
        // next waits for ImpressaoFinal and launches it, so its onCreate has printed before this
        // returns.
        next(ImpressaoFinal::class.java)
        return p
    }

    @Test
    fun slipByPixChargesTheFeeAndPrints() {
        val v = payByPix("7001000102").window.decorView
        assertEquals("R$ 100,26", text(v, R.id.textViewBoletoValorPix))
        assertEquals("R$ 2,50", text(v, R.id.textViewBoletoTaxaPix))
        // 100,26 plus the 2,50 fee gives 102,76, which reaches /boleto/pay as "102.76".
        assertEquals("Taxa: R$ 2,50\nValor Total: R$ 102,76", text(v, R.id.textResumoBoletoParcela))
        assertTrue(server.isPaid("7001000102"))
        val pay = server.payments().single()
        assertEquals("/boleto/pay", pay.getString("path"))
        assertEquals("102.76", pay.getString("valorTotal"))
        assertTrue(StandInPrinter.printed.any { it is Bitmap })
    }

    private fun comprovantes(): Pair<RecyclerView, View> {
        val c = launch(Comprovantes::class.java)
        return c.findViewById<RecyclerView>(R.id.recyclerViewComprovantes) to c.findViewById(R.id.reprintEmptyView)
    }

    @Test
    fun comprovantesListsThePaymentsAndReprintsEach() {
        logIn()
        // Before any payment, the empty view becoming visible is the sign of an empty list.
        val (_, none) = comprovantes()
        waitUntil("the empty list") { none.visibility == View.VISIBLE }

        payByPix("7001000202")
        // a CESAN installment-agreement invoice paid by credit card
        prefs("tipoPagamento" to "1", "bandeira" to "Visa", "cpf" to "52998224725")
        val c = open(CodigoDeBarrasLido::class.java, "826700000019500004012026612100010042587211202672")
        val spinner = c.findViewById<Spinner>(R.id.selectParcelas)!!
        // The installments arrive from the server, so the spinner is awaited until it holds more
        // than one entry.
        waitUntil("the installments") { (spinner.adapter?.count ?: 0) > 1 }
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        click(c, R.id.buttonPagar)
        next(ImpressaoFinal::class.java)

        val (rv, empty) = comprovantes()
        waitUntil("the receipts") { rv.adapter != null }
        assertEquals(View.GONE, empty.visibility)
        assertEquals(2, rv.adapter!!.itemCount)
        // Measuring and laying out creates the view holders; without it
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        for ((i, forma) in listOf("CREDITO", "PIX").withIndex()) { // newest first
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
            assertEquals(forma, text(row, R.id.itemTransacaoFormaPgto))
            // Cleared per row so each check sees only that row's reprint.
            StandInPrinter.printed.clear()
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("reprint of $forma", StandInPrinter.printed.any { it is Bitmap })
        }
    }
}
