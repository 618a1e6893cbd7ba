/*
 * Holds one installment option with its amounts and rates, and renders it as the text shown for
 * that option using Brazilian number formatting.
 */
package br.com.callanix.cesanpay.data

import br.com.callanix.cesanpay.commons.BarcodeFunctions

data class DataParcelas(var parcelas:Int,
                        var valor:Double,
                        var taxaServico:Double,
                        var taxaParcela : Double,
                        var valorTotal : Double,
                        var valorJuros : Double
                        ) {
    override fun toString(): String {
        var result = ""
        // There are three label cases. Zero is the prompt to choose. One shows the full total,
        // with taxaServico as the Rotativo rate. Any other count divides the total evenly:
        // parcelas 3 and valorTotal 300.0 give "3x de R$" with 100.0 formatted, then taxaParcela
        // and the Total.
        if (parcelas==0)
            result = "Clique para escolher as parcelas..."
        else if(parcelas==1)
            result =   parcelas.toString() + "x de R$ " +BarcodeFunctions.formataValorBr(valorTotal) + " - Rotativo: " + BarcodeFunctions.formataValorBr(taxaServico)+ "%"
        else
            result = parcelas.toString() + "x de R$ " +BarcodeFunctions.formataValorBr(valorTotal/parcelas) + " - Taxa: " + BarcodeFunctions.formataValorBr(taxaParcela)+ "%" + " - Total: R$ "+ BarcodeFunctions.formataValorBr(valorTotal) + " "
        return result
    }
}
