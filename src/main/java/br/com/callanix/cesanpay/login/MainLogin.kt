/*
 * Runs the startup sequence that prepares a payment terminal and then hands off to MainWl.
 * onCreate initializes the Ralvelio SDK, stores the terminal serial in pax_serial and, unless
 * today's tables flag is already stored, validates the terminal and loads its tables first.
 * getToken then authenticates and stores the token in pax_auth before getDataVarejo runs, and
 * getDataVarejo saves the retailer's payment options in shared data before opening MainWl. Every
 * failure ends in showError, which either restarts this activity or kills the process, so the
 * sequence stops at the first error.
 */
package br.com.callanix.cesanpay.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.API_PASSWORD
import br.com.callanix.cesanpay.data.API_USERNAME
import br.com.callanix.cesanpay.data.pax_auth
import br.com.callanix.cesanpay.data.pax_serial
import br.com.callanix.cesanpay.logging.LogManager
import br.com.callanix.cesanpay.main.MainWl
import br.com.ralvelio.a900.callbacks.LoadTablesCallback
import br.com.ralvelio.a900.callbacks.TerminalValidationCallback
import br.com.ralvelio.a900.enums.Environment
import br.com.ralvelio.a900.enums.Error
import br.com.ralvelio.a900.providers.LoadTablesProvider
import br.com.ralvelio.a900.providers.TerminalValidationProvider
import br.com.ralvelio.a900.root.RalvelioSdk
import br.com.ralvelio.a900.vo.response.MerchantResponseData
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Assigned at the start of onCreate; getToken and getDataVarejo read it, so calling them before
 * onCreate throws UninitializedPropertyAccessException.
 */
private lateinit var apiManager: ApiManager

class MainLogin : AppCompatActivity() {

    private val TAG = MainLogin::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_login)

        apiManager = ApiManager(this)

        supportActionBar!!.hide()
        val dateFormatted = SimpleDateFormat("ddMyyyy").format(Date())

        DadosGlobais.init(this).debugChaves()
        DadosGlobais.init(this).limparTudo()

        // Inicializa o LogManager com o contexto
        LogManager.initialize(applicationContext)

        // Tenta obter a versão do aplicativo
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // When the package lookup fails, the version label shows "N/A" instead of the activity
            // stopping.
            e.printStackTrace()
            "N/A"
        }

        // Exibir versionName no TextView
        val txtVersionName = findViewById<TextView>(R.id.txtVersionName)
        txtVersionName.text = versionName

        // The SDK must be initialized before getSerialNumber and before either provider below is
        // used.
        RalvelioSdk.getInstance().init(this, Environment.PRODUCTION)

        val serialNumber = RalvelioSdk.getInstance().getSerialNumber(this@MainLogin)
        val textViewLoginStats = findViewById<TextView>(R.id.textViewLoginStats)
        // Kept in a global so code outside this activity can read the serial after the hand-off.
        pax_serial = serialNumber

        textViewLoginStats.text = "Validando terminal..."
        // LogManager.initialize has already run above, so this entry is added after the lines
        // loaded from the log file and is written back with them.
        LogManager.log("Validando terminal...", TAG, applicationContext)
        Log.i(TAG, "::: SERIAL: $pax_serial")
        Log.i(TAG, "::: dateFormatted: $dateFormatted")
        Log.i(
            TAG,
            "::: getDadoShared: ${
                DadosGlobais.init(applicationContext)
                    .getDadoShared("tabelasCarregadas" + dateFormatted)
            }"
        )

        LogManager.log("Serial..: $pax_serial", TAG, applicationContext)

        // The key carries today's formatted date, and the flag is written only after a successful
        // table load, so a new day makes the terminal validate and load tables again.
        if (DadosGlobais.init(applicationContext).getDadoShared("tabelasCarregadas$dateFormatted")
                .equals("true")
        ) {
            findViewById<TextView>(R.id.textViewLoginStats).text =
                "Buscando informações do varejo..."
            getToken()
        } else {
            val validateProvider = TerminalValidationProvider.getInstance()
            validateProvider.setCallback(object : TerminalValidationCallback {
                override fun onSuccess(merchants: MutableList<MerchantResponseData>?) {
                    findViewById<TextView>(R.id.textViewLoginStats).text = "Carregando tabelas..."

                    // Only the first merchant returned is used; if the list is null, the let block
                    // is skipped and no later step starts.
                    val merchantRequest = merchants?.get(0)


                    merchantRequest?.let {
                        val mainProvider = LoadTablesProvider.getInstance()

                        mainProvider.setCallback(object : LoadTablesCallback {
                            override fun onSuccess() {
                                findViewById<TextView>(R.id.textViewLoginStats).text =
                                    "Buscando informações do varejo..."
                                // getToken is asynchronous, so the tables flag below is stored
                                // whatever the authentication result turns out to be.
                                getToken()
                                Log.i("TESTE", "Load tables success")
                                DadosGlobais.init(applicationContext)
                                    .gravarDadoShared("tabelasCarregadas$dateFormatted", "true")
                            }

                            override fun onError(error: Error?, message: String?) {
                                Log.i("TESTE", "Load tables error: $message")
                                // No second argument is passed, so the dialog's Ok button
                                // relaunches the activity rather than killing the process.
                                showError("Erro ao carregar as tabelas\nO app será reiniciado.")
                            }
                        })

                        // The four merchant and channel values come from the validation result;
                        // the last argument is passed as an empty string.
                        mainProvider.startLoadTables(
                            applicationContext,
                            // ID of the merchant obtained by the Terminal Validation Provider.
                            merchantRequest.merchantId,
                            // Name of the merchant obtained by the Terminal Validation Provider.
                            merchantRequest.merchantName,
                            // ID of the sales channel obtained by the Terminal Validation Provider.
                            merchantRequest.channelId,
                            // Name of the sales channel obtained by the Terminal Validation Provider.
                            merchantRequest.channelName,
                            ""
                        )
                    }

                }

                override fun onError(error: Error?, message: String?) {
                    Log.i("TESTE", "Terminal validation error: $message")
                    showError("Erro ao validar o terminal\nO app será reiniciado.")
                }
            })

            validateProvider.startTerminalValidation(applicationContext)
        }
    }

    /**
     * Builds a JSON body with the credentials from the data package. A status of 200 stores
     * access_token in pax_auth and continues to getDataVarejo. Any other status, or a request
     * failure, logs the message and shows a dialog that kills the process.
     */
    fun getToken() {
        val jsonObjectAuth = JSONObject()
        jsonObjectAuth.put("username", API_USERNAME)
        jsonObjectAuth.put("password", API_PASSWORD)

        apiManager.auth(jsonObjectAuth, { response ->
            // A resposta contém o token de acesso, por isso só o status é registrado
            Log.i(TAG, "Response status: ${response.optInt("status")}")
            // getInt throws if "status" is missing, while the log line above uses optInt and would
            // show 0.
            val status = response.getInt("status")

            if (status == 200) {
                val token = response.getString("access_token")
                pax_auth = token

                getDataVarejo()
            } else {
                // Used as the text of the dialog and of the log entry.
                val message = response.getString("message")

                LogManager.log(message, TAG, applicationContext)

                showError(message, true)
            }
        }, { error ->

            LogManager.log(error, TAG, applicationContext)

            showError(error, true)
        })
    }


    /**
     * Fetches the retailer configuration. It needs pax_auth set by getToken, which is the only
     * caller shown.
     */
    private fun getDataVarejo() {
        findViewById<TextView>(R.id.textViewLoginStats).text = "Buscando informações do varejo..."

        LogManager.log("Buscando informações do varejo...", TAG, applicationContext)

        apiManager.getDataVarejo({ response ->
            // A resposta contém o passAuth, por isso só o status é registrado
            Log.i(TAG, "Varejo status: ${response.optInt("status")}")
            val status = response.getInt("status")
            // Read before the status check, so even a 200 response must contain "message" or a
            // JSONException is thrown.
            val message = response.getString("message")

            if (status == 200) {
                // "data" arrives as a JSON string, not a nested object, so it is parsed a second
                // time.
                val data = response.getString("data")
                val jsonDados = JSONObject(data)

                val isPix = jsonDados.getString("isPix")
                val isDebito = jsonDados.getString("isDebito")
                val isCash = jsonDados.getString("isCash")
                val isCredito = jsonDados.getString("isCredito")
                val passAuth = jsonDados.getString("passAuth")

                // The four payment flags and passAuth are stored exactly as the strings received,
                // without conversion to booleans.
                DadosGlobais.init(applicationContext)
                    .gravarDadoShared("isPix", isPix)
                    .gravarDadoShared("isDebito", isDebito)
                    .gravarDadoShared("isCash", isCash)
                    .gravarDadoShared("isCredito", isCredito)
                    .gravarDadoShared("passAuth", passAuth)

                Log.i(
                    TAG,
                    "isPix: $isPix isDebito: $isDebito isCash: $isCash isCredito: $isCredito"
                )

                val mainIntent = Intent(applicationContext, MainWl::class.java)
                // CLEAR_TASK together with NEW_TASK removes this login screen from the task, so
                // Back from MainWl does not return to it.
                mainIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                startActivity(mainIntent)
                finish()
            } else {
                showError(message, true)
            }
        }, { error ->
            LogManager.log("Error: $error", TAG, applicationContext)
            showError(error, true)
        })
    }

    /**
     * Both branches leave the current process. inTerminar false starts a new MainLogin and then
     * exits the runtime, which restarts the sequence. inTerminar true kills the process outright.
     * The SDK errors use the default false, while the API errors pass true.
     */
    private fun showError(inMessage: String, inTerminar: Boolean = false) {
        val alert: AlertDialog.Builder = AlertDialog.Builder(this)
        alert.setTitle("Ops!")
        alert.setMessage(inMessage)
        alert.setPositiveButton("Ok") { di, i ->
            if (!inTerminar) {
                val newActivity = Intent(applicationContext, MainLogin::class.java)
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                applicationContext.startActivity(newActivity)
                if (applicationContext is Activity) {
                    (applicationContext as Activity).finish()
                }
                Runtime.getRuntime().exit(0)
            } else {
                Process.killProcess(Process.myPid())
            }
        }

        val dialogo = alert.create()
        // Only a touch outside the dialog is blocked from dismissing it, so the process is not
        // left waiting with no action taken.
        dialogo.setCanceledOnTouchOutside(false)
        dialogo.show()
    }
}
