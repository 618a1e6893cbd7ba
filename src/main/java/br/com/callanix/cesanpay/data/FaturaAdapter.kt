/*
 * Fills the rows of a list view with bills, one FaturaCesan per row. Each call to getView copies
 * the item's fields into the row's TextViews, shades the row by its position and shows or hides
 * the paid icon. Rows are recycled through convertView, so every field, the background and the
 * icon are set on every call, not only for new rows.
 */
package br.com.callanix.cesanpay.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.commons.getOrigemFaturaCesan

/**
 * Passes 0 as the layout resource because getView inflates its own row layout.
 */
class FaturaAdapter(context: Context, faturas: List<FaturaCesan>) : ArrayAdapter<FaturaCesan>(context, 0, faturas) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val item = getItem(position)
        // Check if an existing view is being reused, otherwise inflate the view
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.faturas_cesan_list, parent, false)
        // Lookup view for data population
        view.findViewById<TextView>(R.id.cesanDataVencimento).text = item?.dataVencimento
        // A null item sets null text, which a TextView shows as empty.
        view.findViewById<TextView>(R.id.cesanMesReferencia).text = item?.mesReferencia
        view.findViewById<TextView>(R.id.cesanValor).text = item?.valor
        view.findViewById<TextView>(R.id.cesanJuros).text = item?.juros
        view.findViewById<TextView>(R.id.cesanMulta).text = item?.multa
        view.findViewById<TextView>(R.id.cesanDesconto).text = item?.desconto
        // origemFatura is an Int code, turned into display text by getOrigemFaturaCesan.
        view.findViewById<TextView>(R.id.cesanOrigem).text = getOrigemFaturaCesan(item?.origemFatura)
        view.findViewById<TextView>(R.id.cesanParcelamento).text = item?.parcelamento
        view.findViewById<TextView>(R.id.cesanParcela).text = item?.parcela
        view.findViewById<TextView>(R.id.cesanLinhaDigitavel).text = item?.linhaDigitavel

        // Alternate row backgrounds
        if (position % 2 == 0)
            // Even positions are white and odd positions use cor_impar, so position 0 is white and
            // position 1 is shaded.
            view.setBackgroundResource(R.color.white);
        else
            view.setBackgroundResource(R.color.cor_impar);
        // The icon is shown only when isPay is exactly "1". Hiding it otherwise also clears it on
        // a recycled row that had it visible.
        var ativo = view.findViewById<ImageView>(R.id.imageCesanFaturaPaga)
        if (item?.isPay == "1")
            ativo.setVisibility(View.VISIBLE);
        else
            ativo.setVisibility(View.GONE);
        return view

    }


}
