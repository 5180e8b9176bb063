package com.ixverix.stocktapandroid.core.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR encoding seam. ZXing's [QRCodeWriter] produces a matrix with no quiet zone.
 *  Returns null when the payload can't be encoded. */
object QrCode {

  fun encode(text: String): QrMatrix? = try {
    // Margin 0 leaves no quiet zone, so whatever draws the code must add its own border.
    val hints = mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    // Zero width and height let ZXing size the matrix to exactly one cell per module.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    val size = matrix.width
    val modules = BooleanArray(size * size)
    for (y in 0 until size) for (x in 0 until size) modules[y * size + x] = matrix.get(x, y)
    QrMatrix(size, modules)
  } catch (e: Exception) {
    // Any encoding failure, such as a payload too long for a QR symbol, yields null.
    null
  }
}
