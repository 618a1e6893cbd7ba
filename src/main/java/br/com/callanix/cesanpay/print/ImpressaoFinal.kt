/*
 * Reads the payment reply, prints it with the layout for its payment type as the screen opens, and
 * offers a way back to the home screen.
 */
package br.com.callanix.cesanpay.print

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.main.MainWl
import org.json.JSONObject

/**
 * Where every payment ends: prints the receipt the server returned ("data" of the "retorno"
 * extra, itself JSON text), the cash layout for tipoPagamento "3", the card/PIX one otherwise.
 */
class ImpressaoFinal : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impressao_final)
        supportActionBar?.title = "$APP_NAME - Comprovante"

        val tipoPagamento = intent.getStringExtra("tipoPagamento")
        val retorno = intent.getStringExtra("retorno")
        // "data" must be a string that itself holds JSON, as in {"data":"{...}"}; a missing
        // retorno extra or a data value that is not JSON text throws before anything prints.
        val obj = JSONObject(JSONObject(retorno).getString("data"))
        LogManager.log("Imprimindo recibo, tipoPagamento: $tipoPagamento", TAG, applicationContext)
        // A null type, as when the extra is missing, takes the card/PIX layout.
        if (tipoPagamento == "3") {
            printReciboCash(applicationContext, obj, this)
        } else {
            printRecibo(applicationContext, obj, this)
        }

        findViewById<Button>(R.id.btnVoltarInicio).setOnClickListener {
            val irParaInicio = Intent(this, MainWl::class.java)
            // With a MainWl already in the task, CLEAR_TOP removes the screens above it, so Back
            // from home does not return into the payment flow.
            irParaInicio.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(irParaInicio)
        }
    }
}
