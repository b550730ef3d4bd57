/*
 * Runs RegisterActivity end to end in Robolectric against a local GreenMail SMTP server. The tests
 * cover opening the form through the main screen's dialog, the rules that enable registering,
 * picking a photo from the gallery or a camera, and the mail that the form sends. Before each test
 * the server starts on a free port, and the mail.smtp system properties point GMailSender at it.
 * The helpers openForm, fillIn, pickPhoto and register are called in that order. register waits
 * for the form to finish and hands its result code back to MainActivity.
 */
package ge.vlad.vladsupermarket

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.provider.FirebaseInitProvider
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The dynamic port avoids clashes between runs. GreenMail is given a user account so it can
     * answer the SMTP login that GMailSender always requests, since mail.smtp.auth is true.
     */
    private val greenMail = GreenMail(ServerSetupTest.SMTP.dynamicPort())
        .withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@mail.example", "YOUR_MAIL_PASSWORD"))
    /**
     * Each text field of the form with its value; the birth date is absent because it can come
     * only from the date picker.
     */
    private val fields = mapOf(R.id.vRegisterName to "Ann", R.id.vRegisterLastname to "Lee",
        R.id.vRegisterFatherName to "Tom", R.id.vRegisterAddress to "1 Main St", R.id.vRegisterMobile to "555 0100")
    /**
     * pickPhoto writes the gallery image here, and GMailSender takes its name, photo.png, as the
     * attachment's file name from uri.lastPathSegment.
     */
    private val photo = File(app.cacheDir, "photo.png")

    @Before
    fun startServer() {
        // FirebaseInitProvider is set up by hand so Firebase is initialised before any screen
        // starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ge.vlad.vladsupermarket.firebaseinitprovider")
        greenMail.start()
        // The properties are set after start because the dynamic port is known only then.
        // GMailSender reads them when it builds its session.
        System.setProperty("mail.smtp.host", "127.0.0.1")
        System.setProperty("mail.smtp.port", greenMail.smtp.port.toString())
    }

    @After
    fun stopServer() {
        greenMail.stop()
    }

    /** Opens the form from the main screen's register button and its dialog's continue. */
    private fun openForm(main: MainActivity): RegisterActivity {
        main.findViewById<View>(R.id.mRegister).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main).nextStartedActivityForResult
        // The form is started for a result under REQUEST_CODE_REGISTER. It is then built from that
        // same intent, so it receives whatever MainActivity put into it.
        assertEquals(Constants.REQUEST_CODE_REGISTER, started.requestCode)
        return Robolectric.buildActivity(RegisterActivity::class.java, started.intent).setup().get()
    }

    private fun fillIn(form: RegisterActivity) {
        fields.forEach { (id, value) -> form.findViewById<TextView>(id).text = value }
        form.touch(R.id.vRegisterBirthdate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, so month 8 is September and the field later
        // reads 05/09/1990.
        picker.updateDate(1990, 8, 5)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Robolectric's MediaStore decodes any image as a blank 100 px square, so a photo reads apart from the placeholder by colour only. */
    private fun Activity.shownColour(): Int {
        val shown = (findViewById<ImageView>(R.id.vRegisterImage).drawable as BitmapDrawable).bitmap
        return shown.getPixel(shown.width / 2, shown.height / 2)
    }

    /** Answers the photo chooser as the gallery does with a small PNG file, or as a camera does with no data. */
    private fun pickPhoto(form: RegisterActivity, fromGallery: Boolean = true): Intent {
        // A 4×2 red PNG whose bytes are later compared with the mail attachment.
        photo.outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        form.findViewById<View>(R.id.vImageLayout).performClick()
        val chooser = shadowOf(form).nextStartedActivityForResult
        assertEquals(999, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // A gallery answers with the file's uri as data. A camera answers with no intent, and
        // XCamera then falls back to its capture file's uri.
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, if (fromGallery) Intent().setData(Uri.fromFile(photo)) else null)
        idle(form)
        return chooser.intent
    }

    /** Registers and hands the form's result back to the main screen; returns what it toasts. */
    private fun register(main: MainActivity, form: RegisterActivity): String {
        // A form that is already finishing is not clicked again, and its result code is passed on
        // as it stands.
        if (!form.isFinishing) {
            form.findViewById<View>(R.id.vRegisterButton).performClick()
            // While the mail is being sent, the button is hidden behind a progress indicator.
            assertEquals(View.GONE, form.findViewById<View>(R.id.vRegisterButton).visibility)
            assertEquals(View.VISIBLE, form.findViewById<View>(R.id.vRegisterProgress).visibility)
            // The form finishes by itself once sending ends. The loop waits up to 100 × 100 ms,
            // about ten seconds, and stops sleeping as soon as the form is finishing.
            repeat(100) { if (!form.isFinishing) Thread.sleep(100) }
        }
        // MainActivity receives the form's result code as if the form had returned, and it reports
        // that result with a toast.
        shadowOf(main).receiveResult(Intent(main, RegisterActivity::class.java), shadowOf(form).resultCode, null)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theRegisterDialogCancelsOrOpensTheForm() {
        val main = startApp()
        main.findViewById<View>(R.id.mRegister).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.hint_text), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // A second click followed by the positive button does open the form.
        assertTrue(openForm(main).findViewById<View>(R.id.vRegisterButton) != null)
    }

    @Test
    fun registerIsEnabledOnlyWithTheRequiredFieldsAndTheBirthDateComesFromThePicker() {
        val form = openForm(startApp())
        fields.forEach { (id, value) -> form.findViewById<TextView>(id).text = value }
        // All the text filled in without a birth date still leaves register disabled and grey.
        assertFalse(form.findViewById<View>(R.id.vRegisterButton).isEnabled)
        assertEquals(grey, form.buttonColour(R.id.vRegisterButton))
        fillIn(form)
        assertEquals("05/09/1990", form.text(R.id.vRegisterBirthdate))
        assertTrue(form.findViewById<View>(R.id.vRegisterButton).isEnabled)
        assertEquals(green, form.buttonColour(R.id.vRegisterButton))
        // Clearing any one required field, here the mobile number, disables register again.
        form.findViewById<TextView>(R.id.vRegisterMobile).text = ""
        assertFalse(form.findViewById<View>(R.id.vRegisterButton).isEnabled)
    }

    @Test
    fun aPhotoIsAskedForWithPermissionsAndShown() {
        val form = idle(openForm(startApp()))
        val placeholderColour = Color.rgb(144, 164, 174)
        // Before any photo is picked, the image shows a placeholder with this centre colour.
        assertEquals(placeholderColour, form.shownColour())
        form.findViewById<View>(R.id.vImageLayout).performClick()
        // Without the permissions, the first click asks for camera and storage together instead of
        // opening the chooser, and Robolectric records the request as a started permission
        // activity.
        val request = shadowOf(form).lastRequestedPermission
        assertEquals(Constants.REQUEST_CODE_CAMERA_STORAGE, request.requestCode)
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(form).nextStartedActivity.action)
        shadowOf(app).grantPermissions(*permissions)
        // The grant is delivered by calling the callback directly, after which the photo click
        // goes on to the chooser.
        form.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
        // Registering one camera app makes queryIntentActivities return it, so the chooser carries
        // exactly one camera intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val cameraIntent = pickPhoto(form, fromGallery = false).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // That camera intent writes into the capture file through the FileProvider authority,
        // which is the package name plus .fileprovider.
        assertEquals("content://ge.vlad.vladsupermarket.fileprovider/capture/capture.jpg",
            cameraIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
        // Answering as a camera with no data still loads an image from the capture uri, and that
        // image replaces the placeholder.
        assertNotEquals(placeholderColour, form.shownColour())
    }

    @Test
    fun theFormIsMailedWithAndWithoutAPhoto() {
        // Granting the permissions first lets pickPhoto's click open the chooser straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = startApp()
        // The same main screen sends twice, first without a photo and then with one, so the
        // received messages arrive in that order.
        for (withPhoto in listOf(false, true)) {
            val form = openForm(main)
            fillIn(form)
            if (withPhoto) pickPhoto(form)
            assertEquals(main.getString(R.string.mail_success), register(main, form))
        }
        // Read with the app's javax.mail, whose content handlers are on the class path
        val (plain, withPhoto) = greenMail.receivedMessages.map {
            // Rebuilding each message from its raw text, with no session, gives javax.mail objects
            // whose content reads as text or as a multipart.
            javax.mail.internet.MimeMessage(null, GreenMailUtil.getWholeMessage(it).byteInputStream())
        }
        // The body the form builds. After trimEnd, anything that follows token: has to be
        // whitespace.
        val body = "Name: Ann\nLast name: Lee\nFather's name: Tom\nBirth date: 05/09/1990\nAddress: 1 Main St\n" +
            "Mobile: 555 0100\nDevice: android\ntoken:"
        assertEquals("recipient@mail.example", plain.allRecipients.single().toString())
        assertEquals(main.getString(R.string.mail_subject), plain.subject)
        // SMTP carries CRLF line ends, so they are turned back into plain newlines before
        // comparing.
        assertEquals(body, plain.content.toString().replace("\r\n", "\n").trimEnd())
        val parts = withPhoto.content as javax.mail.Multipart
        // With a photo, the attachment is the first part and the text is the second, because
        // addAttachment builds the multipart before the text part is added.
        assertEquals("photo.png", parts.getBodyPart(0).fileName)
        // The attachment carries the PNG's exact bytes.
        assertTrue(photo.readBytes().contentEquals(parts.getBodyPart(0).inputStream.readBytes()))
        assertEquals(body, parts.getBodyPart(1).content.toString().replace("\r\n", "\n").trimEnd())
    }

    @Test
    fun noNetworkOrAFailedSendIsReportedAsAMailError() {
        val main = startApp()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, registering ends in the mail error toast.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(main.getString(R.string.mail_error), register(main, openForm(main)))
        // Restoring the network and stopping GreenMail isolates a failed SMTP send, which is
        // reported with the same message.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        greenMail.stop()
        val form = openForm(main)
        fillIn(form)
        assertEquals(main.getString(R.string.mail_error), register(main, form))
    }
}
