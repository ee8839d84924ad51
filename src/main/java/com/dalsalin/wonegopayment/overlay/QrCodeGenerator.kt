/*
 * Renders text as a QR bitmap by asking ZXing for a 512 by 512 bit matrix and copying it pixel by
 * pixel into an ARGB_8888 Bitmap.
 */
package com.dalsalin.wonegopayment.overlay

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeGenerator {
    private const val SIZE_PX = 512

    /**
     * The QR code of the text, black on white, or null when the text can't be encoded.
     */
    fun generateQrBitmap(text: String): Bitmap? {
        val matrix = try {
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE_PX, SIZE_PX)
        } catch (_: WriterException) {
            return null
        }
        val w = matrix.width
        val h = matrix.height
        // Pixels are laid out row by row: with w 512, index 1025 is column 1, row 2.
        val pixels = IntArray(w * h) { i -> if (matrix.get(i % w, i / w)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
