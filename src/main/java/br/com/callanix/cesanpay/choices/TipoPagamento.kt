package br.com.callanix.cesanpay.choices

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.DadosGlobais
import br.com.callanix.cesanpay.data.APP_NAME
import br.com.callanix.cesanpay.logging.LogManager

/**
 * Payment type: credit "1", debit "2", cash "3", PIX "4". Each button is shown only when the
 * retail flag MainLogin stored for it is "1".
 */
class TipoPagamento : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tipo_pagamento)
        supportActionBar?.title = "$APP_NAME - Tipo de pagamento"

        // button id to (payment code, retail flag)
        val botoes = mapOf(
            R.id.btnCredito to ("1" to "isCredito"),
            R.id.btnDebito to ("2" to "isDebito"),
            R.id.btnDinheiro to ("3" to "isCash"),
            R.id.btnPix to ("4" to "isPix")
        )
        for ((id, tipo) in botoes) {
            val botao = findViewById<Button>(id)
            val ativo = DadosGlobais.init(this).getDadoShared(tipo.second) == "1"
            botao.visibility = if (ativo) View.VISIBLE else View.GONE
            botao.setOnClickListener { escolher(tipo.first) }
        }
    }

    /**
     * With a CPF in the Ligga field (and not cash) the Ligga slips are searched; otherwise card
     * goes to DigitarCpf and cash/PIX to EscolherComoPagar.
     */
    private fun escolher(codigo: String) {
        LogManager.log("tipoPagamento: $codigo", TAG, applicationContext)
        DadosGlobais.init(this).gravarDadoShared("tipoPagamento", codigo)

        val cpfLigga = findViewById<EditText>(R.id.campoCpfLigga).text.toString().trim()
        val destino = when {
            cpfLigga.isNotEmpty() && codigo != "3" -> {
                DadosGlobais.init(this).gravarDadoShared("consultaLiggaCpf", cpfLigga)
                ConsultaFaturaLigga::class.java
            }
            codigo == "1" || codigo == "2" -> DigitarCpf::class.java
            else -> EscolherComoPagar::class.java
        }
        startActivity(Intent(this, destino))
    }
}
