/*
 * Encodes text as a QR code with ZXing's MultiFormatWriter at the requested size. It turns the bit
 * matrix into colour ints, black for set modules and white otherwise.
 */
package br.com.callanix.cesanpay.commons

import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

class QrCodeInteractor {

    @Throws(WriterException::class)
    fun generateQrCodePixels(value : String, bitMatrixWidth : Int, bitMatrixHeight : Int) : IntArray {
        val bitMatrix = MultiFormatWriter()
            .encode(value,
                BarcodeFormat.QR_CODE, bitMatrixWidth, bitMatrixHeight)
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
        for (y in 0 until bitMatrixHeight) {
            // Row-major layout, index y * width + x, matches what Bitmap.setPixels reads when the
            // stride equals the width.
            val offset = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] = if (bitMatrix.get(x, y))
                    Color.BLACK
                else
                    Color.WHITE
            }
        }
        return pixels
    }

}
