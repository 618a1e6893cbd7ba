/*
 * Gives process-wide access to the private SharedPreferences file "callanix" through a Context
 * kept in the companion. init must run before any other call, since context is lateinit and
 * reading it earlier throws UninitializedPropertyAccessException. The writers return the companion
 * so calls can be chained. Writes use apply, which updates the in-memory values at once and saves
 * them in the background.
 */
package br.com.callanix.cesanpay.commons

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class DadosGlobais {
    companion object {
        lateinit var context: Context

        fun init(context: Context): Companion {
            this.context = context
            return this
        }

        fun gravarDadoShared(pType: String, pData: String): Companion {
            val editor = context.getSharedPreferences("callanix", Context.MODE_PRIVATE).edit()
            editor.putString(pType, pData)
            editor.apply()

            return this
        }

        fun getDadoShared(chave: String): String? {
            val prefs = context.getSharedPreferences("callanix", Context.MODE_PRIVATE)
            return prefs.getString(chave, "") // Retorna "" se a chave não existir
        }

        fun limparDadoShared(pType: String): Companion {
            val prefs = context.getSharedPreferences("callanix", Context.MODE_PRIVATE)
            prefs.edit().remove(pType).apply()
            return this
        }


        /**
         * Removes every key in the shared "callanix" file.
         */
        fun limparTudo(){
            val prefs = context.getSharedPreferences("callanix", Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }

        fun debugChaves() {
        val prefs = context.getSharedPreferences("callanix", Context.MODE_PRIVATE)
        // prefs.all returns every key with its stored value, whatever its type.
        val allKeys = prefs.all

        Log.d("SharedPreferences", "===============================")
        for ((key, value) in allKeys) {
            Log.d("SharedPreferences", "$key: $value")
        }
        }

    }
}
