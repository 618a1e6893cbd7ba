/*
 * Draws and measures text with a given Typeface, passing TypefaceSpan an empty family name. Bold
 * or italic that the old paint style had but the new typeface lacks is simulated with fake bold
 * and a -0.25 skew.
 */
package br.com.callanix.cesanpay.commons

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(
    private val newType: Typeface?
) : TypefaceSpan("") {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface?) {
        val oldStyle = paint.typeface?.style ?: 0
        // fake holds the style bits set on the old typeface but not on tf; a null typeface counts
        // as style 0.
        val fake = oldStyle and (tf?.style ?: 0).inv()

        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = tf
    }
}
