/*
 * Login tests. The login screen shows the version, checks the terminal with the server and opens
 * home, storing the token and the values later screens read. An unknown serial gets an error
 * dialog and stores nothing.
 */
package br.com.callanix.cesanpay

import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.login.MainLogin
import br.com.callanix.cesanpay.main.MainWl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun loginValidatesTerminalAndOpensHome() {
        val login = launch(MainLogin::class.java)
        assertEquals("1.0.0", text(login.window.decorView, R.id.txtVersionName))
        assertTrue(text(login.window.decorView, R.id.textViewLoginStats).isNotEmpty())

        next(MainWl::class.java)
        assertTrue(pax_auth.isNotEmpty())
        assertEquals("4321", DadosGlobais.init(app).getDadoShared("passAuth"))
        assertEquals("1", DadosGlobais.init(app).getDadoShared("isPix"))
    }

    @Test
    fun unknownTerminalIsRefusedAtLogin() {
        // Set before launch so that the login runs with a serial that must be refused.
        System.setProperty("ralvelio.serial", "A900DESCONHECIDO")
        launch(MainLogin::class.java)
        waitUntil("the error dialog") { dialogTexts().contains("Ops!") }
        assertEquals("", DadosGlobais.init(app).getDadoShared("passAuth"))
    }
}
