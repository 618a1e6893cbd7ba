/*
 * Tests the terminal-side helpers: the log file that LogManager keeps and uploads, two card reads
 * done by IIccTicketLogHelper, and the QR code bitmap. The card reads run against APDU answers
 * scripted by command in StandInIcc.script. The QR bitmap is checked by decoding it with ZXing.
 * The log test depends on its order: lines are written and cleared, the file is seeded and
 * reloaded, a token is fetched, and only then are the logs sent.
 */
package br.com.callanix.cesanpay

import br.com.callanix.cesanpay.commons.QrCodeGenerator
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.logging.LogManager
import br.com.ralvelio.a900.internal.helpers.IIccTicketLogHelper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pax.dal.StandInIcc
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DeviceTest : AppTest() {

    @Test
    fun logLinesAreKeptReloadedSentAndCleared() {
        // LogManager keeps its lines in this file under the app's files directory. Each line is
        // "[tag] time: message" followed by a newline, as the regex checks.
        val file = File(app.filesDir, "cesanpay.dmp")
        LogManager.clearLogs(app)
        LogManager.log("cpf: 04837291678", "DigitarCpf", app)
        assertTrue(file.readText().matches(Regex("\\[DigitarCpf] \\d+: cpf: 04837291678\n")))
        LogManager.clearLogs(app)
        assertEquals("", file.readText())

        // lines left in the file by the previous run come back at start
        val saved = listOf("[MainWl] 1730000000000: btnPagarConta", "[TipoPagamento] 1730000000001: tipoPagamento: 4")
        file.writeText(saved.joinToString("\n", postfix = "\n"))
        // initialize loads the file's lines back in order, without their newlines.
        LogManager.initialize(app)
        assertEquals(saved, LogManager.getLogs())

        // Emptied first so that the wait below passes only on a new token from the auth callback,
        // which sending the logs needs.
        pax_auth = ""
        val credentials = JSONObject().put("username", API_USERNAME).put("password", API_PASSWORD)
        ApiManager(app).auth(credentials, { pax_auth = it.getString("access_token") }, {})
        waitUntil("a token") { pax_auth.isNotEmpty() }
        LogManager.sendLogsToServer(app)
        // Sending runs asynchronously, and the wait ends once none of the saved lines is left in
        // memory. The server must then have received exactly those lines in order, and the file
        // must no longer hold them.
        waitUntil("the logs sent and cleared") { saved.none { it in LogManager.getLogs() } }
        assertEquals(saved, server.receivedLogs())
        assertFalse(file.readText().contains(saved[0]))
    }

    @Test
    fun cardGroupIdentifierFromGetDataOrTrackOneDiscretionaryData() {
        val aid = "A0000000041010".toByteArray()
        // no DF60 data object (6A82): the group identifier comes from tag 9F1F in the records the AFL lists
        StandInIcc.script["00A4040007A0000000041010"] = "6F178407A0000000041010A50C500A4D4153544552434152449000"
        StandInIcc.script["80A80000028300"] = "770E82021980940808010100100102009000"
        StandInIcc.script["00B2010C"] = "701557135399991234567890D28122011234567800000F9000"
        StandInIcc.script["00B20114"] = "700C5F200953494C56412F414E419000"
        StandInIcc.script["00B20214"] = "70179F1F1438383130303437323831353933303634313030309000"
        assertEquals("472815930641", IIccTicketLogHelper.getTicketLogCardGroupIdentifierFromEmvCard(app, aid))

        // A GET DATA answer for DF60 is now scripted, and with this answer the result is the same
        // as the one read from 9F1F.
        StandInIcc.script["80CADF60"] = "DF60060000000000009000"
        assertEquals("472815930641", IIccTicketLogHelper.getTicketLogCardGroupIdentifierFromEmvCard(app, aid))

        // With this DF60 answer, the identifier is taken from DF60 instead of from the records.
        StandInIcc.script["80CADF60"] = "DF60062043158723019000"
        assertEquals("204315872301", IIccTicketLogHelper.getTicketLogCardGroupIdentifierFromEmvCard(app, aid))
    }

    @Test
    fun cardCryptogramIsReadWithGenerateAc() {
        val answer = "771E9F2701809F360200429F26088A1B2C3D4E5F60719F100706010A03A000009000"
        // GENERATE AC over the card's TVR (95), date (9A), unpredictable number (9F37), AIP (82), ATC (9F36) and 9F10
        StandInIcc.script["80AE800028" + "000000000000" + "000000000000" + "0076" + "0000008000" + "0986" + "241115" + "30" +
            "1A2B3C4D" + "1980" + "0042" + "06010A03A00000" + "00"] = answer
        // The card data is passed as the bytes of its hex text, and the GENERATE AC command
        // scripted above is built from its tags.
        val cardData = "950500000080009A032411159F37041A2B3C4D820219809F360200429F100706010A03A00000"
        assertEquals(answer, IIccTicketLogHelper.getTicketLogCardApplicationCryptograms(app, cardData.toByteArray()))
        // card data without 9F10
        assertNull(IIccTicketLogHelper.getTicketLogCardApplicationCryptograms(app, cardData.substringBefore("9F1007").toByteArray()))
    }

    @Test
    fun qrCodeIsReadBackByZxing() {
        val pix = "00020126580014br.gov.bcb.pix0136123e4567-e12b-12d1-a456-4266554400005204000053039865406152.305802BR"
        val bitmap = QrCodeGenerator().generateQrCode(pix)
        // The bitmap is 500 by 500. Its pixels are copied row by row, with a stride of 500, into
        // the array ZXing reads.
        assertEquals(500, bitmap.width)
        assertEquals(500, bitmap.height)
        val pixels = IntArray(500 * 500)
        bitmap.getPixels(pixels, 0, 500, 0, 0, 500, 500)
        // Decoding must give back the exact PIX payload.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(500, 500, pixels))))
        assertEquals(pix, read.text)
    }
}
