/*
 * Binds each Transacao of the given list to an item_transacao row showing date, company, payment
 * form and total. RecyclerView reuses rows, so onBindViewHolder rewrites every field and the click
 * listener on each bind.
 */
package br.com.callanix.cesanpay.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.callanix.cesanpay.R

/**
 * One row per receipt; a tap on a row hands its record to onClick.
 */
class TransacaoAdapter(
    private val transacoes: List<Transacao>,
    private val onClick: (Transacao) -> Unit
) : RecyclerView.Adapter<TransacaoAdapter.ViewHolder>() {

    /**
     * The four text views are looked up once per inflated row, so rebinding a recycled row does no
     * view search.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dataHora: TextView = view.findViewById(R.id.itemTransacaoDataHora)
        val empresa: TextView = view.findViewById(R.id.itemTransacaoEmpresa)
        val formaPgto: TextView = view.findViewById(R.id.itemTransacaoFormaPgto)
        val valorTotal: TextView = view.findViewById(R.id.itemTransacaoValorTotal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transacao, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transacao = transacoes[position]
        holder.dataHora.text = transacao.dataHora
        holder.empresa.text = transacao.empresa
        holder.formaPgto.text = transacao.formaPgto
        // Only the total carries a label, e.g. valorTotal "102,76" shows as "Total: 102,76".
        holder.valorTotal.text = "Total: ${transacao.valorTotal}"
        // Set again on each bind so a recycled row hands onClick the record it now shows, not the
        // one it showed before.
        holder.itemView.setOnClickListener { onClick(transacao) }
    }

    override fun getItemCount(): Int = transacoes.size
}
