package br.com.callanix.cesanpay.choices

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.logging.LogManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Opens the camera scanner at once. A code read goes to the pay screen for the "tipoPagamento"
 * extra, as EscolherComoPagar does with a typed code; a cancelled scan closes this screen.
 */
class LerCodigoDeBarras : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    private val leitor = registerForActivityResult(ScanContract()) { result ->
        val codigo = result.contents
        if (codigo == null) {
            LogManager.log("Leitura cancelada", TAG, applicationContext)
            finish()
            return@registerForActivityResult
        }
        LogManager.log("CODBAR LIDO: $codigo", TAG, applicationContext)

        irParaPagar(this, codigo, intent.getStringExtra("tipoPagamento"))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // A recreated screen gets the pending result redelivered, so the scan is launched once.
        if (savedInstanceState == null) {
            val options = ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.ITF)
                .setPrompt("Aponte a câmera para o código de barras da conta")
                .setBeepEnabled(true)
            leitor.launch(options)
        }
    }
}
