package br.com.callanix.cesanpay.data

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows each installment line built by ParcelasBottomSheetDialog as one plain text row.
 */
class BoletoParcelaAdapter(context: Context, lines: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lines)
