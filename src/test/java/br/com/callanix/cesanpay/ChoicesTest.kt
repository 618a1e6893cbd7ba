/*
 * Robolectric tests that walk the payment-choice screens one click at a time: home, payment type,
 * brand and CPF, how to pay (typed line, scanned line or a search without an invoice), and the pay
 * screen each choice opens. Each test sets shared preferences with prefs and drives the views. It
 * then checks the values the screens stored, read back with pref, and the intents they started,
 * taken in order with started. started consumes the oldest start not yet read, so its calls must
 * follow the order in which the screens were opened. A screen that must start nothing is checked
 * with a null nextStartedActivity.
 */
package br.com.callanix.cesanpay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import br.com.callanix.cesanpay.choices.ConsultaFaturaLigga
import br.com.callanix.cesanpay.choices.DigitarCpf
import br.com.callanix.cesanpay.choices.EscolherComoPagar
import br.com.callanix.cesanpay.choices.LerCodigoDeBarras
import br.com.callanix.cesanpay.choices.ListFaturasCesan
import br.com.callanix.cesanpay.choices.TipoPagamento
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.comprovantes.Comprovantes
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.pay.CodigoDeBarrasLido
import br.com.callanix.cesanpay.pay.PagarComDinheiro
import br.com.callanix.cesanpay.pay.PagarComPix
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChoicesTest : AppTest() {

    /**
     * Runs the work queued on the main looper, so whatever a click or text change posted has
     * finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads one stored value through DadosGlobais. The assertions here expect an empty string for
     * a key that was never set or was cleared with limparDadoShared.
     */
    private fun pref(key: String) = DadosGlobais.init(app).getDadoShared(key)

    /** The intent of the screen the app started last, with its class checked. */
    private fun started(cls: Class<*>): Intent {
        // Pops the oldest start the app has not yet reported. If nothing was started, the class
        // name is null and the assertion fails, so a missing start shows up here rather than in a
        // later extra lookup.
        return shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it?.component?.className) }
    }

    /**
     * Finds a field in the dialog on screen; the !! fails the test at once when no dialog is
     * showing.
     */
    private fun field(id: Int) = dialog()!!.findViewById<EditText>(id)

    /**
     * Clicks a view in the current dialog and then idles, so whatever the click posts has run
     * before the caller checks results.
     */
    private fun tapInSheet(id: Int) = dialog()!!.findViewById<View>(id).performClick().also { idle() }

    @Test
    fun homeSendsStoredLogsAndOpensBothScreens() {
        // The line is logged before logIn, so it is already stored when the home screen comes up.
        // The wait passes only once the server has the line and the local log list is empty.
        LogManager.initialize(app)
        LogManager.log("linha guardada antes do envio", "ChoicesTest", app)
        val home = logIn()
        waitUntil("the log sent and cleared") {
            server.receivedLogs().any { it.contains("linha guardada antes do envio") } && LogManager.getLogs().isEmpty()
        }
        // Each click is checked with started straight away, so the first start read belongs to the
        // pay button and the second to the receipts button.
        click(home, R.id.btnPagarConta)
        started(TipoPagamento::class.java)
        click(home, R.id.btnComprovantes)
        started(Comprovantes::class.java)
    }

    @Test
    fun paymentTypesShowOnlyWhenFlagged() {
        val ids = listOf(R.id.btnCredito, R.id.btnDebito, R.id.btnDinheiro, R.id.btnPix)
        prefs("isCredito" to "1", "isDebito" to "1", "isCash" to "1", "isPix" to "1")
        val all = launch(TipoPagamento::class.java)
        ids.forEach { assertEquals(View.VISIBLE, all.findViewById<View>(it).visibility) }

        // Only the two changed flags are rewritten, and credit and cash keep their "1". A fresh
        // screen therefore shows credit and cash and hides debit and PIX, in the order of ids.
        prefs("isDebito" to "0", "isPix" to "0")
        val some = launch(TipoPagamento::class.java)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), ids.map { some.findViewById<View>(it).visibility })
    }

    @Test
    fun paymentTypeIsStoredAndRouted() {
        prefs("isCredito" to "1", "isDebito" to "1", "isCash" to "1", "isPix" to "1")
        val tipo = launch(TipoPagamento::class.java)
        // Each route pairs a button, the code it must store under tipoPagamento and the screen it
        // opens: the two card types go to CPF entry, cash and PIX to choosing how to pay.
        val routes = listOf(Triple(R.id.btnCredito, "1", DigitarCpf::class.java), Triple(R.id.btnDebito, "2", DigitarCpf::class.java),
            Triple(R.id.btnDinheiro, "3", EscolherComoPagar::class.java), Triple(R.id.btnPix, "4", EscolherComoPagar::class.java))
        for ((id, code, cls) in routes) {
            click(tipo, id)
            assertEquals(code, pref("tipoPagamento"))
            started(cls)
        }

        // With a CPF typed on this screen, every type except cash ("3") opens the lookup screen
        // and stores the CPF. Cash still opens EscolherComoPagar and stores nothing.
        tipo.findViewById<EditText>(R.id.campoCpfLigga).setText("71460238001")
        for ((id, code, _) in routes) {
            // Cleared on every pass so that a CPF stored by the previous button cannot satisfy
            // this pass's assertion.
            DadosGlobais.init(app).limparDadoShared("consultaLiggaCpf")
            click(tipo, id)
            assertEquals(code, pref("tipoPagamento"))
            started(if (code == "3") EscolherComoPagar::class.java else ConsultaFaturaLigga::class.java)
            assertEquals(if (code == "3") "" else "71460238001", pref("consultaLiggaCpf"))
        }
    }

    @Test
    fun brandAndMaskedCpfOpenHowToPay() {
        prefs("tipoPagamento" to "1")
        val cpf = launch(DigitarCpf::class.java)
        val campo = cpf.findViewById<EditText>(R.id.campoCpf)
        "111444777359".forEach { campo.text.append(it) }
        // The twelve digits were appended one at a time, and the mask keeps only eleven. The final
        // 9 is dropped, so 11144477735 shows as 111.444.777-35.
        assertEquals("111.444.777-35", campo.text.toString())

        // The brand is picked before advancing. Both the brand name and the CPF are stored exactly
        // as the screen shows them, mask included.
        click(cpf, R.id.btnElo)
        click(cpf, R.id.buttonCpfAvancar)
        assertEquals("Elo", pref("bandeira"))
        assertEquals("111.444.777-35", pref("cpf"))
        started(EscolherComoPagar::class.java)
    }

    @Test
    fun missingBrandMissingCpfAndInvalidCpfAreRefused() {
        prefs("tipoPagamento" to "2")
        val cpf = launch(DigitarCpf::class.java)
        val campo = cpf.findViewById<EditText>(R.id.campoCpf)
        // The refusals are checked in order: no brand, then a brand but an empty CPF, then a CPF
        // whose check digits fail. Each step keeps what the earlier ones set.
        campo.setText("11144477736")
        click(cpf, R.id.buttonCpfAvancar)
        assertTrue(dialogTexts().contains("É necessário escolher a bandeira do seu cartão!"))

        click(cpf, R.id.btnMastercard)
        campo.setText("")
        click(cpf, R.id.buttonCpfAvancar)
        // An empty CPF is reported as an error on the field itself, not in a dialog.
        assertEquals("É necessário digitar seu CPF!", campo.error?.toString())

        campo.setText("11144477736")
        // setText goes through the same mask as typing does.
        assertEquals("111.444.777-36", campo.text.toString())
        click(cpf, R.id.buttonCpfAvancar)
        assertTrue(dialogTexts().contains("O CPF digitado é inválido!"))
        // After an invalid CPF the field is emptied, nothing is stored under cpf, and no screen is
        // started.
        assertEquals("", campo.text.toString())
        assertEquals("", pref("cpf"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun typedLineOpensThePayScreen() {
        val line = "836800000009451803452023612300000009000033101064" // B06, cash
        prefs("tipoPagamento" to "3")
        val esc = launch(EscolherComoPagar::class.java)
        click(esc, R.id.btnDigitarCodBar)
        // The 48-digit line is typed as four blocks of twelve. Block b gets characters b*12 to
        // b*12+11, so the second block (b = 1) gets characters 12 to 23.
        val blocks = listOf(R.id.digitarCodbar1, R.id.digitarCodbar2, R.id.digitarCodbar3, R.id.digitarCodbar4).map { field(it) }
        for (b in 0..3) {
            // Each block must already be enabled when its turn comes, so the idle after each
            // setText is what lets the next block unlock.
            assertTrue("block ${b + 1} enabled", blocks[b].isEnabled)
            blocks[b].setText(line.substring(b * 12, b * 12 + 12))
            idle()
        }
        // Continuing opens the cash pay screen for tipoPagamento 3, with the whole line and the
        // type passed as extras.
        tapInSheet(R.id.digitarCodbarDialogContinuar)
        val pay = started(PagarComDinheiro::class.java)
        assertEquals(line, pay.getStringExtra("barCode"))
        assertEquals("3", pay.getStringExtra("tipoPagamento"))
    }

    @Test
    fun shortLineAndWrongBlockCheckDigitAreRefused() {
        val line = "838200000126500003452028612300000008000033101086" // B08, mod11
        prefs("tipoPagamento" to "1")
        val esc = launch(EscolherComoPagar::class.java)
        click(esc, R.id.btnDigitarCodBar)
        val sheet = dialog()!!
        val b1 = field(R.id.digitarCodbar1)
        val b2 = field(R.id.digitarCodbar2)
        // Filling only the first block is enough to enable block 2. Continuing with the incomplete
        // line is refused with a dialog, and no screen starts.
        b1.setText(line.substring(0, 12))
        idle()
        assertTrue(b2.isEnabled)
        tapInSheet(R.id.digitarCodbarDialogContinuar)
        assertTrue(dialogTexts().contains("O código de barras não está correto."))
        assertNull(shadowOf(app).nextStartedActivity)

        b2.setText("500003452029") // check digit 8 changed to 9
        idle()
        // A block whose last digit fails its check is flagged on the field, and block 3 stays
        // disabled.
        assertEquals("Erro de validação", b2.error?.toString())
        assertFalse(sheet.findViewById<View>(R.id.digitarCodbar3).isEnabled)
    }

    @Test
    fun scannedLineOpensThePayScreenAndCancelCloses() {
        val line = "836100000022310602882022612280000003000088301056" // B05, PIX
        prefs("tipoPagamento" to "4")
        // Choosing to scan opens LerCodigoDeBarras, which at once starts the ZXing scan action for
        // a result.
        click(launch(EscolherComoPagar::class.java), R.id.btnLerCodBar)
        val ler = next(LerCodigoDeBarras::class.java)
        val scan = shadowOf(ler).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        // The scan comes back with RESULT_OK and the line. With tipoPagamento 4 it is routed to
        // PagarComPix.
        shadowOf(ler).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, line))
        idle()
        val pay = started(PagarComPix::class.java)
        assertEquals(line, pay.getStringExtra("barCode"))
        assertEquals("4", pay.getStringExtra("tipoPagamento"))

        // A second scanner screen is launched directly, with the type as an extra, to test
        // cancelling.
        val outro = launch(LerCodigoDeBarras::class.java, Intent(app, LerCodigoDeBarras::class.java).putExtra("tipoPagamento", "4"))
        val scan2 = shadowOf(outro).nextStartedActivityForResult
        shadowOf(outro).receiveResult(scan2.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(outro.isFinishing)
        // generateSequence drains every queued start until nextStartedActivity returns null. None
        // may carry a barCode, so a cancelled scan opens no pay screen.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.hasExtra("barCode") })
    }

    @Test
    fun cesanSearchListsInvoicesAndTapOpensThePayScreen() {
        // The test logs in before searching, because the search result comes from the server.
        logIn()
        prefs("tipoPagamento" to "2")
        click(launch(EscolherComoPagar::class.java), R.id.btnPagarSemFatura)
        field(R.id.semFaturaCesanCpf).setText("52998224725")
        field(R.id.semFaturaCesanMatricula).setText("10045872")
        tapInSheet(R.id.btnSemFaturaConsultaCesan)
        val lista = next(ListFaturasCesan::class.java)
        // The list screen receives the search result as the dados extra, and one known line from
        // it must be in there.
        assertTrue(lista.intent.getStringExtra("dados")!!.contains("826600000002881504012025610100010046587209202619"))

        val list = lista.findViewById<ListView>(R.id.listViewFaturasCesan)
        // Four invoices come back. Row 2 shows the paid icon and row 3 does not; the unpaid row 3
        // is the one tapped below.
        assertEquals(4, list.adapter.count)
        val paga = { pos: Int -> list.adapter.getView(pos, null, list).findViewById<View>(R.id.imageCesanFaturaPaga).visibility }
        assertEquals(View.VISIBLE, paga(2))
        assertEquals(View.GONE, paga(3))

        // performItemClick, given a freshly built row view, fires the list's item listener. The
        // pay screen then gets row 3's line and the stored type 2.
        list.performItemClick(list.adapter.getView(3, null, list), 3, list.adapter.getItemId(3))
        idle()
        val pay = started(CodigoDeBarrasLido::class.java)
        assertEquals("828700000012123704012028612200010044587211202638", pay.getStringExtra("barCode"))
        assertEquals("2", pay.getStringExtra("tipoPagamento"))
    }

    @Test
    fun cesanSearchWithoutInvoicesShowsTheServerMessage() {
        logIn()
        prefs("tipoPagamento" to "3")
        click(launch(EscolherComoPagar::class.java), R.id.btnPagarSemFatura)
        val sheet = dialog()!!
        field(R.id.semFaturaCesanCpf).setText("12345678909")
        field(R.id.semFaturaCesanMatricula).setText("30011209")
        tapInSheet(R.id.btnSemFaturaConsultaCesan)
        // With no invoices, the server's message is shown in an alert, and the sheet's fields are
        // disabled while it is up.
        waitUntil("the error alert") { dialogTexts().contains("Nenhuma fatura encontrada para a matrícula 30011209") }
        assertFalse(sheet.findViewById<View>(R.id.semFaturaCesanCpf).isEnabled)

        // Confirming the alert enables the CPF, matrícula and search views again, and still no
        // screen is started.
        dialog()!!.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        idle()
        listOf(R.id.semFaturaCesanCpf, R.id.semFaturaCesanMatricula, R.id.btnSemFaturaConsultaCesan)
            .forEach { assertTrue(sheet.findViewById<View>(it).isEnabled) }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
