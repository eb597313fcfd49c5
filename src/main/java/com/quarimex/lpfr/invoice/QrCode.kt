/*
 * Renders text as a QR code GIF: modules gets a zxing bit matrix with level L correction and no
 * margin, then gif scales it up.
 */
package com.quarimex.lpfr.invoice

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/// QR-код чека: уровень коррекции L, 4 пикселя на модуль.
object QrCode {

    /**
     * Pixels per module side: a 21-module matrix becomes 84 pixels wide.
     */
    private const val MODULE = 4

    /// GIF-картинка QR-кода для заданного текста.
    fun gif(text: String): ByteArray {
        val matrix: BitMatrix = modules(text)
        // Integer division maps each pixel to its module, so pixel (7, 3) reads module (1, 0).
        return Gif.encode(matrix.width * MODULE, matrix.height * MODULE) { x, y ->
            matrix.get(x / MODULE, y / MODULE)
        }
    }

    /// Матрица модулей без отступов.
    fun modules(text: String): BitMatrix {
        return QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to 0,
            ),
        )
    }
}
