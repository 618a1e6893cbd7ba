@file:JvmName("EscolherComoPagarKt")

package br.com.callanix.cesanpay.choices

import android.app.ProgressDialog
import android.widget.Button
import android.widget.TextView

import br.com.callanix.cesanpay.data.ApiManager
import br.com.callanix.cesanpay.data.FaturaCesan

/**
 * These are top-level properties, shared across the package and kept for the whole process, not
 * per activity.
 */
var tipoPagamento: String? = null
var faturasCesan: MutableList<FaturaCesan> = mutableListOf()
var apiManager: ApiManager? = null
var dialog: ProgressDialog? = null

/**
 * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var btnSemFaturaConsultaCesan: Button
lateinit var semFaturaCesanCpf: TextView
lateinit var semFaturaCesanMatricula: TextView
