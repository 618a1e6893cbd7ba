package br.com.callanix.cesanpay.logging

import android.content.Context
import android.util.Log
import br.com.callanix.cesanpay.data.ApiManager
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Logs live in this in-memory list and are mirrored to a file in the app's private storage. Every
 * change rewrites the whole file.
 */
object LogManager {

    private val logs = mutableListOf<String>()
    private const val LOG_FILE_NAME = "cesanpay.dmp"

    fun initialize(context: Context) {
        // The file always mirrors the list, so the list is replaced by the file's lines and a
        // second call does not add them again.
        logs.clear()
        loadLogs(context)
    }

    // O parâmetro tag tem valor padrão "GENERAL"
    fun log(message: String, tag: String = "GENERAL", context: Context) {
        // A message containing a newline is saved as several lines and comes back as several
        // entries after a reload.
        val logMessage = "[$tag] ${System.currentTimeMillis()}: $message"
        logs.add(logMessage)

        // Os logs são salvos a cada adição
        saveLogs(context)
    }

    fun getLogs(): List<String> {
        // Returns a snapshot, so later additions do not change a list that was already returned.
        return logs.toList()
    }

    fun clearLogs(context: Context) {
        logs.clear()
        saveLogs(context)
    }

    private fun loadLogs(context: Context) {
        val file = File(context.filesDir, LOG_FILE_NAME)
        if (file.exists()) {
            BufferedReader(FileReader(file)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    logs.add(line)
                    line = reader.readLine()
                }
            }
        }
    }

    private fun saveLogs(context: Context) {
        val file = File(context.filesDir, LOG_FILE_NAME)
        // FileWriter without append truncates the file, so after each save the file matches the
        // list exactly.
        FileWriter(file).use { writer ->
            for (log in logs) {
                writer.write("$log\n")
            }
        }
    }

    fun sendLogsToServer(context: Context) {
        val apiManager = ApiManager(context)
        val logsToSend = logs.toList()
        apiManager.sendLogsToServer(
            logsToSend,
            { response ->
                // Logs enviados com sucesso
                Log.d("ApiManager", "Logs enviados com sucesso: $response")
                // Only the entries sent are removed; those added while the request was in flight
                // stay for the next upload.
                logs.subList(0, logsToSend.size).clear() // Limpar logs após envio bem-sucedido
                saveLogs(context)
            },
            { errorMessage ->
                Log.e("ApiManager", "Erro ao enviar logs: $errorMessage")
            }
        )
    }

}
