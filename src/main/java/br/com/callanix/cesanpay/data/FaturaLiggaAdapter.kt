/*
 * Shows each FaturaLiggaData in a list as six labelled lines, inflating list_item_ligga_layout
 * when no recycled row is given. For each field it builds a SpannableString of label plus value,
 * makes only the label bold through a fixed character range, and returns the filled row to the
 * list.
 */
package br.com.callanix.cesanpay.data

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import br.com.callanix.cesanpay.R

/**
 * The resource id 0 is never used, because getView is overridden and inflates its own layout.
 */
class FaturaLiggaAdapter(context: Context, faturas: List<FaturaLiggaData>) :
    ArrayAdapter<FaturaLiggaData>(context, 0, faturas) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Obtenha a fatura atual
        val faturaData = getItem(position)

        // Verifique se a view está sendo reutilizada, se não estiver, infle o layout
        val convertView = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_ligga_layout, parent, false)

        val textViewNome = convertView.findViewById<TextView>(R.id.textViewNome)
        // If getItem returns null, the string template prints null as the value.
        val nomeNegrito = SpannableString("Nome: ${faturaData?.nome}")
        // Each end index must equal its label's length: "Nome: " is 6 characters, so only the
        // label and its space are bold. Editing a label means recounting, or the bold stops short
        // or spills into the value.
        nomeNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewNome.text = nomeNegrito

        val textViewDataVencimento = convertView.findViewById<TextView>(R.id.textViewDataVencimento)
        val dataVencimentoNegrito = SpannableString("Vencimento: ${faturaData?.dataVencimento}")
        dataVencimentoNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewDataVencimento.text = dataVencimentoNegrito

        val textViewDiasEmAberto = convertView.findViewById<TextView>(R.id.textViewDiasEmAberto)
        val diasNegrito = SpannableString("Dias em aberto: ${faturaData?.diasEmAberto}")
        // "Dias em aberto: " is 16 characters, so the bold ends just before the day count.
        diasNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewDiasEmAberto.text = diasNegrito

        val textViewJuros = convertView.findViewById<TextView>(R.id.textViewJuros)
        val jurosNegrito = SpannableString("   Juros: R$ ${faturaData?.juros}")
        // The three leading spaces count toward the range: 3 + "Juros: " (7) = 10, which leaves
        // "R$ " and the amount regular.
        jurosNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewJuros.text = jurosNegrito

        val textViewValor = convertView.findViewById<TextView>(R.id.textViewValor)
        val valorNegrito = SpannableString("Valor: R$ ${faturaData?.valor}")
        valorNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewValor.text = valorNegrito

        val textViewTotal = convertView.findViewById<TextView>(R.id.textViewTotal)
        val totalNegrito = SpannableString("   Total: R$ ${faturaData?.valorTotal}")
        totalNegrito.setSpan(StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewTotal.text = totalNegrito

        return convertView
    }
}
