package br.com.callanix.cesanpay.boleto

import br.com.callanix.cesanpay.data.ApiManager

/**
 * Module-wide holder that stays null until something assigns an ApiManager.
 */
internal var apiManager: ApiManager? = null
