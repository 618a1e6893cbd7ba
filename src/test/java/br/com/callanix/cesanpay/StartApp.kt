package br.com.callanix.cesanpay

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import br.com.callanix.cesanpay.main.MainWl
import org.junit.Test

/**
 * The start (not one of the tests): `mvn -q test -Dtest=StartApp`. Launches the manifest's
 * launcher activity with the API replacement and the terminal stand-ins in place, lets the login
 * run until the home screen is up, prints that screen and its buttons, and ends.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher)
        val home = next(MainWl::class.java)
        println("Screen: ${home.javaClass.simpleName} (${home.supportActionBar?.title})")
        fun buttons(v: View): List<String> = when (v) {
            is Button -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        buttons(home.window.decorView).forEach { println("Button: $it") }
    }
}
