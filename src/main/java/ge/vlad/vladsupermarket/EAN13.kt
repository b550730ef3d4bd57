package ge.vlad.vladsupermarket

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * A bonus card number drawn as an EAN-13 barcode. ZXing adds the check digit to a 12-digit number
 * and checks the one that a 13-digit number ends with.
 */
class EAN13(private val code: String) {

    /**
     * Returns null when ZXing rejects the content, such as a wrong check digit or a letter.
     */
    fun getBitmap(width: Int, height: Int): Bitmap? {
        return try {
            val bitMatrix = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, width, height)
            BarcodeEncoder().createBitmap(bitMatrix)
        } catch (e: WriterException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
