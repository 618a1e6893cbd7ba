@file:JvmName("ComprovantesKt")

package br.com.callanix.cesanpay.comprovantes

import br.com.callanix.cesanpay.data.ApiManager

/**
 * Assigned in Comprovantes.onCreate; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
internal lateinit var apiManager: ApiManager
