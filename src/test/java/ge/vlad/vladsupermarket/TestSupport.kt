package ge.vlad.vladsupermarket

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the manifest's launcher activity as the launcher does. */
fun startApp(intent: Intent? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
    return idle(Robolectric.buildActivity(launcher, launch).setup().get())
}

/** Runs the main looper until Glide's background loads have reached it. */
fun <T> idle(value: T): T {
    repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    return value
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Taps a view as a finger does: down, then up. */
fun Activity.touch(id: Int) {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }
}

/** The colours of the rounded button backgrounds: green when enabled, grey when disabled. */
val green = Color.parseColor("#2E7D32")
val grey = Color.parseColor("#757575")

/** The colour of a button's rounded background. */
fun Activity.buttonColour(id: Int): Int = (findViewById<Button>(id).background as GradientDrawable).color!!.defaultColor

/** Reads the barcode that an ImageView shows back into its number. */
fun Activity.barcode(id: Int): String {
    val bitmap = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}
