/*
 * Renders text as a 500 by 500 QR code Bitmap. QrCodeInteractor produces one colour per pixel in
 * row-major order, and generateBitmap copies that array into an ARGB_8888 bitmap with a stride
 * equal to the width. Encoding failures surface as WriterException.
 */
package br.com.callanix.cesanpay.commons

import android.graphics.Bitmap
import com.google.zxing.WriterException

class QrCodeGenerator {

    @Throws(WriterException::class)
    fun generateQrCode(data : String) : Bitmap {
        return generateBitmap(QrCodeInteractor().generateQrCodePixels(data,
            QR_CODE_WIDTH, QR_CODE_HEIGHT), QR_CODE_WIDTH, QR_CODE_HEIGHT)
    }
    private fun generateBitmap(data : IntArray, width : Int, height : Int) : Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(data, 0, width, 0, 0, width, height)
        return bitmap
    }
    companion object {
        const val QR_CODE_WIDTH = 500
        const val QR_CODE_HEIGHT = 500
    }
}
