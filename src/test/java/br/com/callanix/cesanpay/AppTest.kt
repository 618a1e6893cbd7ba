package br.com.callanix.cesanpay

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import apistub.ApiServer
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.API_ENDPOINT
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.data.pax_serial
import br.com.callanix.cesanpay.login.MainLogin
import br.com.callanix.cesanpay.main.MainWl
import br.com.ralvelio.a900.providers.TransactionProvider
import br.com.ralvelio.a900.root.RalvelioSdk
import com.pax.dal.StandInIcc
import com.pax.dal.StandInPrinter
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Shared by every test: the API replacement in-process on 127.0.0.1 with API_ENDPOINT pointed at
 * it, the terminal stand-ins reset, and waiting on the main looper for the app's answers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer.start()
        API_ENDPOINT = server.url()
        System.clearProperty("ralvelio.serial")
        TransactionProvider.declineNext = false
        StandInPrinter.noPaper = false
        StandInPrinter.printed.clear()
        StandInIcc.script.clear()
        pax_serial = RalvelioSdk.getInstance().getSerialNumber(app)
        pax_auth = ""
        DadosGlobais.init(app).limparTudo()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [done] holds, as Volley and the terminal answer from other threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Logs in as the app does (MainLogin until MainWl), for the screens that use the login's token. */
    fun logIn() = launch(MainLogin::class.java).let { next(MainWl::class.java) }

    fun prefs(vararg values: Pair<String, String>) =
        values.forEach { DadosGlobais.init(app).gravarDadoShared(it.first, it.second) }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the next screen the app starts, checks it is [cls] and launches it. */
    fun <T : Activity> next(cls: Class<T>): T {
        var started: Intent? = null
        waitUntil("start of ${cls.simpleName}") {
            started = shadowOf(app).nextStartedActivity
            started != null
        }
        check(started!!.component!!.className == cls.name) { "started ${started!!.component}, not ${cls.name}" }
        return launch(cls, started!!)
    }

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(v: View?, id: Int) = v!!.findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** All the texts shown in the latest dialog (SweetAlert, AlertDialog or a bottom sheet). */
    fun dialogTexts(): String {
        val d = dialog() ?: return ""
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        return texts.joinToString("|")
    }
}
