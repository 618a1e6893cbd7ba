/*
 * Home screen with two entries, paying a bill (starting at TipoPagamento) and the receipts list
 * (Comprovantes), each tap logged before the next screen starts.
 */
package br.com.callanix.cesanpay.main

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.choices.TipoPagamento
import br.com.callanix.cesanpay.comprovantes.Comprovantes
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.logging.LogManager

/**
 * Home screen opened after login. Each time it is created it sends the stored log lines to the
 * server.
 */
class MainWl : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_wl)
        supportActionBar?.title = "$APP_NAME - Início"

        // Called on each creation of this screen, so a recreation, for example after a
        // configuration change, sends the stored lines again.
        LogManager.sendLogsToServer(this)

        // The click is logged before startActivity, so the log line is written even if the next
        // screen fails.
        findViewById<Button>(R.id.btnPagarConta).setOnClickListener {
            LogManager.log("btnPagarConta", TAG, applicationContext)
            startActivity(Intent(this, TipoPagamento::class.java))
        }

        findViewById<Button>(R.id.btnComprovantes).setOnClickListener {
            LogManager.log("btnComprovantes", TAG, applicationContext)
            startActivity(Intent(this, Comprovantes::class.java))
        }
    }
}
