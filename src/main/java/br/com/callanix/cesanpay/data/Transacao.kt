package br.com.callanix.cesanpay.data

/**
 * One receipt from /pax/getComprovantes. The CESAN keys default to "" because only CESAN
 * receipts carry them.
 */
data class Transacao(
    val dataHora: String,
    val empresa: String,
    val codBarP1: String,
    val codBarP2: String,
    val formaPgto: String,
    val bandeira: String,
    val numeroCartao: String,
    val cpfConta: String,
    val tipoPagamento: String,
    val parcelas: Int,
    val valorFatura: String,
    val taxaServico: String,
    val jurosCartao: String,
    val valorTotal: String,
    val valorParcela: String,
    val autorizacao: String,
    val nsu: String,
    val autenticacao: String,
    val isCesan: String,
    val matriculaCesan: String = "",
    val referenciaCesan: String = "",
    val origemCesan: String = "",
    val parcelamentoCesan: String = "",
    val codigoParcCesan: String = "",
    val parcelaParcCesan: String = ""
)
