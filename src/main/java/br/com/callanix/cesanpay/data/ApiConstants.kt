/*
 * Holds top-level settings shared by the app: the API base address, login credentials, app and
 * partner names, relative endpoint paths, a receipt key map, session values and a default timeout.
 * Most are declared var, so any code can reassign them at runtime.
 */
package br.com.callanix.cesanpay.data

var API_ENDPOINT = "https://api.service.example"
var API_PASSWORD = "<API_PASSWORD>"
var API_USERNAME = "<API_USERNAME>"
var APP_NAME = "CesanPay"

//chaves a separa no recibo de impressão
val chavesImpressao = mapOf(
    "codAutorizacao" to 11,
    "nsuTipagos" to 4,
    "creditCard" to 6 + 16,
    "reciboLoja" to 2
)

var API_AUTH = "/auth"
var API_GETPARCELAS = "/pax/getParcelasPax"
var API_APPROVED = "/pax/responsePax"
var API_PAYCASH = "/pax/payCash"
var API_DATAVAREJO = "/pax/getVarejoParam"
var API_CHECKCODBAR = "/pax/checkCodbar"
val PARTNER_NAME = "BRASILCASH"
val API_SENDLOG = "/pax/receiveLog"
var API_COMPROVANTES = "/pax/getComprovantes"

var API_CONSULT = "/pax/consultaFatura"
var API_BOLETO_RECEIVE = "/boleto/receive"
var API_BOLETO_PAY = "/boleto/pay"


/**
 * Mutable session values that start empty; no code here writes them.
 */
var pax_auth: String = ""
var pax_serial: String = ""
var pax_otp: String = ""

/**
 * A plain number with no unit given here.
 */
var API_DEFAULT_TIMEOUT = 20000
