/*
 * Turns a transaction JSON object into a printed paper receipt on the terminal's built-in printer,
 * and holds a few small drawing helpers. Each print function follows the same path. It gets the
 * printer from RalvelioSdk, checks that its status is 0, inflates a receipt layout, and fills its
 * TextViews from JSON keys. It then renders the view to a bitmap with converterLayoutParaBitmap,
 * queues that bitmap plus an inverted footer line, and calls start(). Printer trouble and thrown
 * exceptions both end in a SweetAlertDialog on the activity passed in, never in an exception
 * reaching the caller.
 */
package br.com.callanix.cesanpay.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import br.com.callanix.cesanpay.R
import br.com.callanix.cesanpay.comprovantes.Comprovantes
import br.com.ralvelio.a900.root.RalvelioSdk
import br.com.ralvelio.a900.util.Utilities

import cn.pedant.SweetAlert.SweetAlertDialog

import com.pax.dal.entity.EFontTypeAscii
import com.pax.dal.entity.EFontTypeExtCode

import org.json.JSONObject

/**
 * Only the sizes inside the two specs are used, and their modes are dropped. A spec of AT_MOST 300
 * becomes EXACTLY 300, so the view is forced to that exact box.
 */
fun medirLayout(layout: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // A spec built as UNSPECIFIED usually carries size 0, which here would measure the view as 0
    // by 0.
    val width = View.MeasureSpec.getSize(widthMeasureSpec)
    val height = View.MeasureSpec.getSize(heightMeasureSpec)
    layout.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    // Layout is placed at the origin because the view is only measured and drawn offscreen, never
    // attached to a window.
    layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
}

/**
 * Converte qualquer View em Bitmap para impressão via SDK.
 */
fun converterLayoutParaBitmap(layout: View): Bitmap {
    // UNSPECIFIED with size 0 lets the view and its children report their natural content size, so
    // the bitmap width and height come from the layout XML and the text set into it.
    val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    layout.measure(spec, spec)
    layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
    // If the view measures to 0 in either dimension, createBitmap throws IllegalArgumentException.
    // In the print functions that lands in their Throwable catch and shows the generic error.
    val bitmap = Bitmap.createBitmap(
        layout.measuredWidth,
        layout.measuredHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // A new ARGB_8888 bitmap starts fully transparent, so it is painted white first to give the
    // receipt a solid background behind the drawn views.
    canvas.drawColor(Color.WHITE)
    layout.draw(canvas)
    return bitmap
}

/**
 * Prints the receipt for a transaction just completed. inObj must hold every key read below, or
 * getString throws. The activity impressaoFinal is used both to inflate the layout and to host
 * dialogs, while applicationContext only reaches the SDK.
 */
fun printRecibo(applicationContext: Context, inObj: JSONObject, impressaoFinal: ImpressaoFinal){
    // Any failure ends here, is logged and shown to the user. That includes a missing JSON key,
    // since getString throws when a key is absent.
    try {
        // The printer handle comes from the SDK singleton each time, so no printer state is kept
        // between calls.
        val printer = RalvelioSdk.getInstance().getIdal(applicationContext).printer
        val status = printer.status
        // isPix is read before the status check, so a missing "formaPgto" key throws and shows the
        // generic error even when the printer is not ready. Only the exact uppercase string "PIX"
        // counts.
        val isPix = inObj.getString("formaPgto") == "PIX"
        // Status 0 is treated as ready; any other value skips printing entirely and only shows the
        // paper warning below.
        if (status == 0) {
            // init is called before any other printer command so the rest of the job builds on a
            // fresh state, and setGray(0) sets the print darkness level for this job.
            printer.init()
            printer.setGray(0)

            // Passing null as parent means layout params on the root are not applied, which is why
            // converterLayoutParaBitmap measures with UNSPECIFIED instead of relying on parent
            // sizes.
            val recibo = LayoutInflater.from(impressaoFinal).inflate(R.layout.layout_comprovante, null)

            // Linhas de texto
            recibo.findViewById<TextView>(R.id.recibo1DataHora).text = "DATA/HORA TRANSACAO: ${inObj.getString("dataHora")}"
            recibo.findViewById<TextView>(R.id.recibo1Empresa).text = "EMPRESA: ${inObj.getString("empresa")}"
            recibo.findViewById<TextView>(R.id.recibo1Codbar1).text = inObj.getString("codBarP1")
            recibo.findViewById<TextView>(R.id.recibo1Codbar2).text = inObj.getString("codBarP2")

            // isCesan is compared as the string "1". When it matches, matriculaCesan,
            // referenciaCesan and origemCesan all become required keys.
            if (inObj.getString("isCesan") == "1") {
                recibo.findViewById<View>(R.id.recibo1CesanMatricula).visibility = View.VISIBLE
                recibo.findViewById<TextView>(R.id.recibo1CesanMatricula).text = "MAT: ${inObj.getString("matriculaCesan")} REF: ${inObj.getString("referenciaCesan")} ORIGEM: ${inObj.getString("origemCesan")}"

                // The has() check makes parcelamentoCesan optional, but once it equals "1",
                // codigoParcCesan and parcelaParcCesan must both exist.
                if (inObj.has("parcelamentoCesan") && inObj.getString("parcelamentoCesan") == "1") {
                    recibo.findViewById<View>(R.id.recibo1CesanParcelamento).visibility = View.VISIBLE
                    recibo.findViewById<TextView>(R.id.recibo1CesanParcelamento).text = "COD. PARC.: ${inObj.getString("codigoParcCesan")} PARCELA: ${inObj.getString("parcelaParcCesan")}"
                }
            }

            recibo.findViewById<TextView>(R.id.recibo1FormaPagto).text = "FORMA DE PAGTO.: ${inObj.getString("formaPgto")}"

            // For card payments bandeira, numeroCartao, parcelas, jurosCartao and valorParcela are
            // required keys. For PIX none of them is read.
            if (!isPix) {
                recibo.findViewById<TextView>(R.id.recibo1Bandeira).text = "BANDEIRA.......: ${inObj.getString("bandeira")}"

            }
            if (!isPix) {
                recibo.findViewById<TextView>(R.id.recibo1Cartao).text = "CARTAO.........: ${inObj.getString("numeroCartao")}"
            }

            recibo.findViewById<TextView>(R.id.recibo1Documento).text = "CPF............: ${inObj.getString("cpfConta")}"
            recibo.findViewById<TextView>(R.id.recibo1TipoPagto).text = "TIPO PAGTO.....: ${inObj.getString("tipoPagamento")}"

            // The else branch hides the card-only rows with GONE rather than INVISIBLE, so they
            // take no height when the view is measured and the PIX bitmap comes out shorter.
            if (!isPix) {
                recibo.findViewById<TextView>(R.id.recibo1Parcelas).text = "PARCELAS.......: ${inObj.getString("parcelas")}"
                recibo.findViewById<TextView>(R.id.recibo1JurosCartao).text = "JUROS CARTAO...: ${inObj.getString("jurosCartao")}"
                recibo.findViewById<TextView>(R.id.recibo1ValorParcelas).text = "QUANTIDADE......: ${inObj.getString("valorParcela")}"
            } else {
                // The two DescJuros views are only hidden for PIX. On the card path they keep
                // whatever content the layout defines.
                recibo.findViewById<View>(R.id.recibo1DescJuros).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1DescJuros1).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Parcelas).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1JurosCartao).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1ValorParcelas).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Bandeira).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Cartao).visibility = View.GONE
            }

            recibo.findViewById<TextView>(R.id.recibo1ValorFatura).text = "VALOR DA FATURA: ${inObj.getString("valorFatura")}"
            recibo.findViewById<TextView>(R.id.recibo1TaxaServico).text = "TAXA SERVICO...: ${inObj.getString("taxaServico")}"
            recibo.findViewById<TextView>(R.id.recibo1ValorTotal).text = "VALOR TOTAL....: ${inObj.getString("valorTotal")}"
            recibo.findViewById<TextView>(R.id.recibo1Autorizacao).text = "AUTORIZACAO.....: ${inObj.getString("autorizacao")}"
            recibo.findViewById<TextView>(R.id.recibo1Nsu).text = "NSU.............: ${inObj.getString("nsu")}"
            recibo.findViewById<TextView>(R.id.recibo1Autenticacao).text = inObj.getString("autenticacao")

            // The view is measured and drawn only here, after every text and visibility change, so
            // the bitmap reflects all of them.
            printer.printBitmap(converterLayoutParaBitmap(recibo))
            // Feed after the bitmap is 4 here, while the reprint and cash versions use 10, so the
            // gap before the footer differs between them.
            printer.step(4)
            printer.invert(true)
            printer.fontSet(EFontTypeAscii.FONT_16_16, EFontTypeExtCode.FONT_24_24)
            // The footer is printed as text, not as part of the bitmap, between invert(true) and
            // invert(false) so only this line comes out in reversed colors. It is passed width 24
            // with ' ' padding; at the 16-dot ASCII font set above, 24 characters span 384 dots.
            printer.printStr(Utilities.STRINGS.center("WWW.RECIBOS.EXAMPLE", 24, ' ') + "\n", null)
            printer.invert(false)
            printer.step(60)
            // start() is called last and its result is checked. Any non-zero return is reported
            // with the same paper-jam message used for a bad status.
            if (printer.start() != 0) {
                SweetAlertDialog(impressaoFinal, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Ops!")
                    .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener { sweetAlertDialog ->
                        sweetAlertDialog.dismissWithAnimation()

                    }
                    .show()
            }
        }else{
            // The not-ready branch shows the same text as a failed start(), so the user cannot
            // tell the two cases apart from the dialog.
            SweetAlertDialog(impressaoFinal, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Ops!")
                .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                .setConfirmText("Ok")
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()

                }
                .show()
        }
    }catch (e:Throwable){
        // Catching Throwable also covers Errors such as running out of memory while creating the
        // bitmap, so every failure ends in this dialog.
        e.printStackTrace()
        showErrorMessage(impressaoFinal, "Não foi possível imprimir o comprovante.")
    }
}

/**
 * Reprints a stored receipt from the Comprovantes screen. It uses the same layout and steps as
 * printRecibo, except the date comes from "dataOperacao" instead of "dataHora" and the gap before
 * the footer is 10.
 */
fun printReciboReprint(applicationContext: Context, inObj: JSONObject, comprovantes: Comprovantes){
    try {
        val printer = RalvelioSdk.getInstance().getIdal(applicationContext).printer
        val status = printer.status
        // Same rule as the first print: only the exact string "PIX" skips the card fields, and a
        // missing "formaPgto" ends in the generic error.
        val isPix = inObj.getString("formaPgto") == "PIX"
        if (status == 0) {
            printer.init()
            printer.setGray(0)

            // The Comprovantes activity is used as the inflation and dialog context here, so this
            // can run from that screen without an ImpressaoFinal.
            val recibo = LayoutInflater.from(comprovantes).inflate(R.layout.layout_comprovante, null)

            // Linhas de texto
            recibo.findViewById<TextView>(R.id.recibo1DataHora).text = "DATA/HORA TRANSACAO: ${inObj.getString("dataOperacao")}"
            recibo.findViewById<TextView>(R.id.recibo1Empresa).text = "EMPRESA: ${inObj.getString("empresa")}"
            recibo.findViewById<TextView>(R.id.recibo1Codbar1).text = inObj.getString("codBarP1")
            recibo.findViewById<TextView>(R.id.recibo1Codbar2).text = inObj.getString("codBarP2")

            // The Cesan matrícula and installment rows follow the same key rules as in
            // printRecibo.
            if (inObj.getString("isCesan") == "1") {
                recibo.findViewById<View>(R.id.recibo1CesanMatricula).visibility = View.VISIBLE
                recibo.findViewById<TextView>(R.id.recibo1CesanMatricula).text = "MAT: ${inObj.getString("matriculaCesan")} REF: ${inObj.getString("referenciaCesan")} ORIGEM: ${inObj.getString("origemCesan")}"

                if (inObj.has("parcelamentoCesan") && inObj.getString("parcelamentoCesan") == "1") {
                    recibo.findViewById<View>(R.id.recibo1CesanParcelamento).visibility = View.VISIBLE
                    recibo.findViewById<TextView>(R.id.recibo1CesanParcelamento).text = "COD. PARC.: ${inObj.getString("codigoParcCesan")} PARCELA: ${inObj.getString("parcelaParcCesan")}"
                }
            }

            recibo.findViewById<TextView>(R.id.recibo1FormaPagto).text = "FORMA DE PAGTO.: ${inObj.getString("formaPgto")}"

            recibo.findViewById<TextView>(R.id.recibo1Documento).text = "CPF............: ${inObj.getString("cpfConta")}"
            recibo.findViewById<TextView>(R.id.recibo1TipoPagto).text = "TIPO PAGTO.....: ${inObj.getString("tipoPagamento")}"

            // Here bandeira and numeroCartao are set inside the single non-PIX block. The printed
            // result matches printRecibo, which sets them in separate checks.
            if (!isPix) {
                recibo.findViewById<TextView>(R.id.recibo1Bandeira).text = "BANDEIRA.......: ${inObj.getString("bandeira")}"
                recibo.findViewById<TextView>(R.id.recibo1Cartao).text = "CARTAO.........: ${inObj.getString("numeroCartao")}"
                recibo.findViewById<TextView>(R.id.recibo1Parcelas).text = "PARCELAS.......: ${inObj.getString("parcelas")}"
                recibo.findViewById<TextView>(R.id.recibo1JurosCartao).text = "JUROS CARTAO...: ${inObj.getString("jurosCartao")}"
                recibo.findViewById<TextView>(R.id.recibo1ValorParcelas).text = "QUANTIDADE......: ${inObj.getString("valorParcela")}"
            } else {
                recibo.findViewById<View>(R.id.recibo1DescJuros).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1DescJuros1).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Parcelas).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1JurosCartao).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1ValorParcelas).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Bandeira).visibility = View.GONE
                recibo.findViewById<View>(R.id.recibo1Cartao).visibility = View.GONE
            }

            recibo.findViewById<TextView>(R.id.recibo1ValorFatura).text = "VALOR DA FATURA: ${inObj.getString("valorFatura")}"
            recibo.findViewById<TextView>(R.id.recibo1TaxaServico).text = "TAXA SERVICO...: ${inObj.getString("taxaServico")}"
            recibo.findViewById<TextView>(R.id.recibo1ValorTotal).text = "VALOR TOTAL....: ${inObj.getString("valorTotal")}"
            recibo.findViewById<TextView>(R.id.recibo1Autorizacao).text = "AUTORIZACAO.....: ${inObj.getString("autorizacao")}"
            recibo.findViewById<TextView>(R.id.recibo1Nsu).text = "NSU.............: ${inObj.getString("nsu")}"
            recibo.findViewById<TextView>(R.id.recibo1Autenticacao).text = inObj.getString("autenticacao")

            printer.printBitmap(converterLayoutParaBitmap(recibo))
            // Feed of 10 before the inverted footer, against 4 in printRecibo.
            printer.step(10)
            printer.invert(true)
            printer.fontSet(EFontTypeAscii.FONT_16_16, EFontTypeExtCode.FONT_24_24)
            printer.printStr(Utilities.STRINGS.center("WWW.RECIBOS.EXAMPLE", 24, ' ') + "\n", null)
            printer.invert(false)
            printer.step(60)
            // A non-zero start() result gets the same paper warning, shown on the Comprovantes
            // activity.
            if (printer.start() != 0) {
                SweetAlertDialog(comprovantes, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Ops!")
                    .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener { sweetAlertDialog ->
                        sweetAlertDialog.dismissWithAnimation()

                    }
                    .show()
            }
        }else{
            SweetAlertDialog(comprovantes, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Ops!")
                .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                .setConfirmText("Ok")
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()

                }
                .show()
        }
    }catch (e:Throwable){
        e.printStackTrace()
        showErrorMessage(comprovantes, "Não foi possível imprimir o comprovante.")
    }
}

/**
 * Imprime o comprovante no layout de cash.
 */
fun printReciboCash(applicationContext: Context, inObj: JSONObject,  impressaoFinal: ImpressaoFinal){
    // Cash receipts read far fewer keys: no payment-form branch, no card fields, and no
    // taxaServico, valorTotal, autorizacao or nsu.
    try {
        val printer = RalvelioSdk.getInstance().getIdal(applicationContext).printer
        val status = printer.status

        // As with the other receipts, any non-zero status only shows the paper warning, and
        // nothing is queued.
        if (status == 0) {
            // Unlike the card and PIX receipts, setGray is not called after init, so darkness is
            // left at whatever init sets.
            printer.init()
            // layout_comprovantecash uses its own view ids with the recibo2 prefix, so ids from
            // layout_comprovante cannot be reused here.
            val recibo = LayoutInflater.from(impressaoFinal).inflate(R.layout.layout_comprovantecash, null)

            recibo.findViewById<TextView>(R.id.recibo2DataHora).text = "DATA/HORA TRANSACAO: ${inObj.getString("dataHora")}"
            recibo.findViewById<TextView>(R.id.recibo2Empresa).text = "EMPRESA: ${inObj.getString("empresa")}"
            recibo.findViewById<TextView>(R.id.recibo2Codbar1).text = inObj.getString("codBarP1")
            recibo.findViewById<TextView>(R.id.recibo2Codbar2).text = inObj.getString("codBarP2")

            // The Cesan block repeats the same rules: isCesan "1" requires the three matrícula
            // keys, and parcelamentoCesan "1" requires the two installment keys.
            if (inObj.getString("isCesan") == "1") {
                recibo.findViewById<View>(R.id.recibo2CesanMatricula).visibility = View.VISIBLE
                recibo.findViewById<TextView>(R.id.recibo2CesanMatricula).text = "MAT: ${inObj.getString("matriculaCesan")} REF: ${inObj.getString("referenciaCesan")} ORIGEM: ${inObj.getString("origemCesan")}"

                if (inObj.has("parcelamentoCesan") && inObj.getString("parcelamentoCesan") == "1") {
                    recibo.findViewById<View>(R.id.recibo2CesanParcelamento).visibility = View.VISIBLE
                    recibo.findViewById<TextView>(R.id.recibo2CesanParcelamento).text = "COD. PARC.: ${inObj.getString("codigoParcCesan")} PARCELA: ${inObj.getString("parcelaParcCesan")}"
                }
            }


            recibo.findViewById<TextView>(R.id.recibo2Documento).text = "CPF............: ${inObj.getString("cpfConta")}"
            // The view with the TipoPagto id is labeled and filled with formaPgto, not
            // tipoPagamento, in both cash functions.
            recibo.findViewById<TextView>(R.id.recibo2TipoPagto).text =  "FORMA DE PAGTO.....: ${inObj.getString("formaPgto")}"
            recibo.findViewById<TextView>(R.id.recibo2ValorFatura).text = "VALOR DA FATURA: ${inObj.getString("valorFatura")}"


            recibo.findViewById<TextView>(R.id.recibo2Autenticacao).text = inObj.getString("autenticacao")

            // Footer and final feeds match the reprint version: a gap of 10, the inverted
            // 24-column line, then a feed of 60.
            printer.printBitmap(converterLayoutParaBitmap(recibo))
            printer.step(10)
            printer.invert(true)
            printer.fontSet(EFontTypeAscii.FONT_16_16, EFontTypeExtCode.FONT_24_24)
            printer.printStr(Utilities.STRINGS.center("WWW.RECIBOS.EXAMPLE", 24, ' ') + "\n", null)
            printer.invert(false)
            printer.step(60)
            if (printer.start() != 0) {
                SweetAlertDialog(impressaoFinal, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Ops!")
                    .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener { sweetAlertDialog ->
                        sweetAlertDialog.dismissWithAnimation()

                    }
                    .show()
            }
        }else{
            SweetAlertDialog(impressaoFinal, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Ops!")
                .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                .setConfirmText("Ok")
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()

                }
                .show()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        showErrorMessage(impressaoFinal, "Não foi possível imprimir o comprovante.")
    }
}
/**
 * Cash reprint for the Comprovantes screen. It matches printReciboCash except that the date is
 * read from "dataOperacao" and dialogs attach to the Comprovantes activity.
 */
fun printReciboCashReprint(applicationContext: Context, inObj: JSONObject,  comprovantes: Comprovantes){
    try {
        val printer = RalvelioSdk.getInstance().getIdal(applicationContext).printer
        val status = printer.status

        if (status == 0) {
            printer.init()
            val recibo = LayoutInflater.from(comprovantes).inflate(R.layout.layout_comprovantecash, null)

            // The stored receipt carries its date under "dataOperacao", so a JSON object shaped
            // for the first print, which only has "dataHora", fails here in getString.
            recibo.findViewById<TextView>(R.id.recibo2DataHora).text = "DATA/HORA TRANSACAO: ${inObj.getString("dataOperacao")}"
            recibo.findViewById<TextView>(R.id.recibo2Empresa).text = "EMPRESA: ${inObj.getString("empresa")}"
            recibo.findViewById<TextView>(R.id.recibo2Codbar1).text = inObj.getString("codBarP1")
            recibo.findViewById<TextView>(R.id.recibo2Codbar2).text = inObj.getString("codBarP2")

            if (inObj.getString("isCesan") == "1") {
                recibo.findViewById<View>(R.id.recibo2CesanMatricula).visibility = View.VISIBLE
                recibo.findViewById<TextView>(R.id.recibo2CesanMatricula).text = "MAT: ${inObj.getString("matriculaCesan")} REF: ${inObj.getString("referenciaCesan")} ORIGEM: ${inObj.getString("origemCesan")}"

                if (inObj.has("parcelamentoCesan") && inObj.getString("parcelamentoCesan") == "1") {
                    recibo.findViewById<View>(R.id.recibo2CesanParcelamento).visibility = View.VISIBLE
                    recibo.findViewById<TextView>(R.id.recibo2CesanParcelamento).text = "COD. PARC.: ${inObj.getString("codigoParcCesan")} PARCELA: ${inObj.getString("parcelaParcCesan")}"
                }
            }


            recibo.findViewById<TextView>(R.id.recibo2Documento).text = "CPF............: ${inObj.getString("cpfConta")}"
            recibo.findViewById<TextView>(R.id.recibo2TipoPagto).text =  "FORMA DE PAGTO.....: ${inObj.getString("formaPgto")}"
            recibo.findViewById<TextView>(R.id.recibo2ValorFatura).text = "VALOR DA FATURA: ${inObj.getString("valorFatura")}"


            recibo.findViewById<TextView>(R.id.recibo2Autenticacao).text = inObj.getString("autenticacao")

            printer.printBitmap(converterLayoutParaBitmap(recibo))
            printer.step(10)
            printer.invert(true)
            printer.fontSet(EFontTypeAscii.FONT_16_16, EFontTypeExtCode.FONT_24_24)
            printer.printStr(Utilities.STRINGS.center("WWW.RECIBOS.EXAMPLE", 24, ' ') + "\n", null)
            printer.invert(false)
            printer.step(60)
            if (printer.start() != 0) {
                SweetAlertDialog(comprovantes, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Ops!")
                    .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener { sweetAlertDialog ->
                        sweetAlertDialog.dismissWithAnimation()

                    }
                    .show()
            }
        }else{
            SweetAlertDialog(comprovantes, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Ops!")
                .setContentText("Verifique se tem bobina ou se a mesma não está engasgada e tente novamente.")
                .setConfirmText("Ok")
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()

                }
                .show()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        showErrorMessage(comprovantes, "Não foi possível imprimir o comprovante.")
    }
}

// ── Componentes visuais compartilhados ───────────────────────────────────────

fun showErrorMessage(context: Context, message: String) {
    // Used by every catch block above. context must be able to host a dialog window, which is why
    // the activity is passed instead of applicationContext.
    SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
        .setTitleText("Ops!")
        .setContentText(message)
        .setConfirmText("Ok")
        .setConfirmClickListener { dialog -> dialog.dismissWithAnimation() }
        .show()
}


/**
 * troca a cor de um drawable
 */
fun changeDrawableColor(drawable: Drawable, targetColor: Int): Drawable {
    // The parameter is shadowed by a var so the same name can be reassigned to the recolored copy.
    var drawable = drawable
    // Only BitmapDrawable is recolored. Any other Drawable type is returned as the same object,
    // with its color unchanged.
    if (drawable is BitmapDrawable) {
        val bitmap = drawable.bitmap
        // The copy keeps the source bitmap's width, height and config, so the result has the same
        // size and pixel format as the original.
        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(newBitmap)
        // The filter is set on a copy of the source drawable's Paint, so that drawable itself
        // keeps no filter after this call returns.
        val paint: Paint = Paint(drawable.getPaint())
        // LightingColorFilter computes each RGB channel as source times 0 plus targetColor's
        // channel, and leaves alpha as it is. A pixel (200, 50, 10) with target 0x3366CC becomes
        // (0x33, 0x66, 0xCC), so every visible pixel takes the target color while transparent
        // areas keep the shape.
        val filter: ColorFilter = LightingColorFilter(0x000000, targetColor)
        paint.setColorFilter(filter)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        // The new BitmapDrawable is built without Resources, so it does not take on the source
        // drawable's density scaling.
        drawable = BitmapDrawable(newBitmap)
    }
    // Callers get a new drawable in the bitmap case and the argument itself otherwise, so they
    // should always use the return value.
    return drawable
}

/**
 * The cast assumes ic_logoafblack resolves to a bitmap image. If that resource were a vector or
 * other drawable type, it would throw ClassCastException.
 */
fun getLogoBitmap(context: Context): Bitmap {
    // getDrawable here uses no theme, so theme attributes in the resource are not resolved.
    val drawable = context.getResources().getDrawable(R.drawable.ic_logoafblack)
    return (drawable as BitmapDrawable).bitmap
}

/**
 * Same pattern as getLogoBitmap. The qrcode resource must be a bitmap drawable or the cast throws,
 * and the image is a fixed resource rather than one built from transaction data.
 */
fun getQrBitmap(context: Context): Bitmap {
    val drawable = context.getResources().getDrawable(R.drawable.qrcode)
    return (drawable as BitmapDrawable).bitmap
}
