package br.com.callanix.cesanpay.data

// Classe de dados para representar as faturas da LIGGA
data class FaturaLiggaData(
    val nome: String,
    val dataVencimento: String,
    val valor: String,
    val juros: String,
    val diasEmAberto: Int,
    val valorTotal: String,
    val idTituloBanco: String
)
