/*
 * Bottom sheet that lists installment options and reports the tapped one to a listener.
 * newInstance stores the options as JSON text in the fragment arguments. onCreateView parses them
 * back and builds one label per entry for BoletoParcelaAdapter. On a tap it passes the entry at
 * that position to the listener and dismisses itself. The listener must be set through
 * setParcelaSelectionListener before a tap, or the choice never reaches the caller.
 */
package br.com.callanix.cesanpay.boleto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.data.BoletoParcelaAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONArray

class ParcelasBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Held only in this field, not in the arguments, so a sheet recreated by the system has no
     * listener, and a tap then just closes it.
     */
    private var listener: ParcelaSelectionListener? = null

    fun setParcelaSelectionListener(listener: ParcelaSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_parcelas, container, false)

        // Obtenha a lista de parcelas do argumento
        val parcelas = JSONArray(arguments?.getString("parcelas") ?: "[]")

        // Preencha a lista de parcelas
        val lista = ArrayList<String>()
        // Each entry must hold valor, taxaParcela, valorTotal and valorJuros, or getDouble throws
        // JSONException.
        for (i in 0 until parcelas.length()) {
            val parcela = parcelas.getJSONObject(i)
            val parcelaValor = parcela.getDouble("valor")
            val taxaParcela = parcela.getDouble("taxaParcela")
            val valorTotal = parcela.getDouble("valorTotal")
            val valorJuros = parcela.getDouble("valorJuros")
            // The label number comes from the position, not from the entry, so the third object
            // always reads "3x".
            val parcelaNumber = i + 1
            lista.add("$parcelaNumber" + "x de R$ $parcelaValor (Taxa: $taxaParcela%, " +
                    "Total: $valorTotal, Juros: $valorJuros)")
        }

        // Configure o Adapter para a ListView
        val listView = view.findViewById<ListView>(R.id.listViewBoletoParcelas)
        // Labels and JSON entries share the same order, which lets the click handler map a list
        // position straight back to its object.
        val adapter = BoletoParcelaAdapter(requireContext(), lista)
        listView.adapter = adapter

        // Defina um OnClickListener para os itens da lista
        listView.setOnItemClickListener { _, _, position, _ ->
            val parcelaSelecionada = parcelas.getJSONObject(position)
            // Lógica para lidar com a parcela selecionada
            listener?.onParcelaSelected(parcelaSelecionada)
            // Fechar o Bottom Sheet
            dismiss()
        }

        return view
    }

    companion object {
        fun newInstance(parcelas: JSONArray): ParcelasBottomSheetDialog {
            val args = Bundle()
            // The array travels as a string because a Bundle has no JSONArray type.
            args.putString("parcelas", parcelas.toString())
            val fragment = ParcelasBottomSheetDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
