/*
 * Collects a registration form (name, last name, father's name, birthdate, address, email, mobile
 * and an optional photo) and emails it from a background thread. Text watchers on the fields call
 * updateButtonStatus, which enables the register button once the required fields are non-empty.
 * The photo flow goes pickImage, then a permission request if needed, then a chooser started for
 * result, and finally processingImage, which stores the URI and previews a resized bitmap. The
 * Firebase instance token is fetched asynchronously in onCreate and copied into the mail body. The
 * activity finishes with RESULT_OK after a successful send, or with RESULT_NOT_FOUND when offline
 * or when sending throws.
 */
package ge.vlad.vladsupermarket

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar
import javax.mail.internet.MimeBodyPart

class RegisterActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * Application context, used only to load the button background drawables; it is set before
     * initViews so updateButtonStatus can use it.
     */
    private lateinit var mContext: Context
    private var mDatePickerDialog: DatePickerDialog? = null
    /**
     * Set true once a photo preview is shown; the button check in updateButtonStatus does not read
     * it.
     */
    private var mIsPhotoAttached: Boolean = false
    /**
     * URI of the last picked image; when non-null, sendEmail attaches it to the mail.
     */
    private var mImageURI: Uri? = null
    private val mPhotoPaths = ArrayList<String>()
    /**
     * Stays empty until the token task succeeds, so a form sent before then carries an empty token
     * line.
     */
    private var mToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no application context, onCreate stops here, before any layout or listener
        // is set up.
        mContext = applicationContext ?: return

        setContentView(R.layout.activity_registration)
        supportActionBar?.hide()
        actionBar?.hide()

        if (!isNetworkConnected()) {
            setResult(RESULT_NOT_FOUND)
            finish()
        }

        initViews()
        // The listener runs later on completion, so mToken is filled asynchronously and may still
        // be empty when the user registers.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }
                // Get new Instance ID token
                mToken = task.result?.token ?: ""
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the chooser request is handled; processingImage returns early when no image URI can
        // be read from the result.
        when (requestCode) {
            PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                processingImage(data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_CODE_CAMERA_STORAGE) {
            // Results come back in the order they were requested in pickImage (CAMERA, then
            // WRITE_EXTERNAL_STORAGE), so both entries must be granted before the chooser opens
            // again.
            if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                pickImage()
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's month is zero-based; toDate adds one before formatting.
        findViewById<TextInputEditText>(R.id.vRegisterBirthdate)
            ?.setText(toDate(dayOfMonth, month, year))
    }

    private fun isNetworkConnected(): Boolean {
        // A null active network counts as offline, so the method returns false.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm!!.activeNetworkInfo != null) {
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo != null) {
                return networkInfo.isConnected
            }
        }
        return false
    }

    private fun initViews() {
        Glide.with(this)
            .load(R.drawable.take_photo_placeholder)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.vRegisterImage))
        val calendar = Calendar.getInstance()
        // The activity is its own OnDateSetListener, and the picker opens on today's date.
        mDatePickerDialog = DatePickerDialog(
            this,
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // One watcher is shared by all fields, so any edit re-evaluates the whole form.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateButtonStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        findViewById<TextInputEditText>(R.id.vRegisterName)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterLastname)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterFatherName)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterAddress)
            ?.addTextChangedListener(textWatcher)
        // Email is watched, but updateButtonStatus does not require it.
        findViewById<TextInputEditText>(R.id.vRegisterEmail)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterMobile)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterBirthdate)
            ?.addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.vRegisterBirthdate)
            ?.setOnTouchListener { _, _ ->
                mDatePickerDialog?.show()
                // Returning false leaves the touch unconsumed, so the field still handles it
                // normally after the dialog is shown.
                false
            }
        findViewById<RelativeLayout>(R.id.vImageLayout)
            ?.setOnClickListener {
                pickImage()
            }
        findViewById<Button>(R.id.vRegisterButton)
            ?.setOnClickListener {
                // The button is hidden and the progress bar shown before sending; neither is
                // restored, because sendEmail always finishes the activity.
                findViewById<Button>(R.id.vRegisterButton)?.visibility = View.GONE
                findViewById<ProgressBar>(R.id.vRegisterProgress)?.visibility = View.VISIBLE
                sendEmail()
            }
    }

    private fun processingImage(data: Intent?) {
        val imageUri = XCamera.getPickImageResultUri(data, this) ?: return
        mImageURI = imageUri
        try {
            val photo = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
            // The bitmap is resized before compression and preview, and a null result aborts
            // without marking a photo as attached.
            val resizedImage = XCamera.getResizedBitmap(photo, 100) ?: return
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            resizedImage.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageBytes = baos.toByteArray()
            Base64.encodeToString(imageBytes, Base64.DEFAULT)
            Glide.with(this)
                .load(resizedImage)
                .into(findViewById<ImageView>(R.id.vRegisterImage))
            mIsPhotoAttached = true
            updateButtonStatus()
        } catch (e: IOException) {
            Log.e("GARAPP", "e", e)
        } catch (e: OutOfMemoryError) {
            Log.e("GARAPP", "e", e)
        }
    }

    private fun updateButtonStatus() {
        // The button is enabled only when name, last name, father's name, birthdate, address and
        // mobile are all non-empty; TextUtils.isEmpty also treats a null text as empty.
        if (!TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterName)?.text)
            && !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterLastname)?.text)
            && !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterFatherName)?.text)
            && !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterBirthdate)?.text)
            && !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterAddress)?.text)
            && !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.vRegisterMobile)?.text)
        ) {
            findViewById<Button>(R.id.vRegisterButton)?.isEnabled = true
            findViewById<Button>(R.id.vRegisterButton)?.background =
                ContextCompat.getDrawable(mContext, R.drawable.green_rounded_bg)
        } else {
            findViewById<Button>(R.id.vRegisterButton)?.isEnabled = false
            findViewById<Button>(R.id.vRegisterButton)?.background =
                ContextCompat.getDrawable(mContext, R.drawable.disabled_rounded_bg)
        }
    }

    private fun pickImage() {
        // The chooser is started directly only when both permissions are already held; otherwise
        // the request result comes back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            pickImageNew(true)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Constants.REQUEST_CODE_CAMERA_STORAGE
            )
        }
    }

    private fun pickImageNew(withCamera: Boolean) {
        // The request code ties this launch to the branch in onActivityResult.
        startActivityForResult(XCamera.getPickImageChooserIntent(this, withCamera), PICK_IMAGE_CHOOSER_REQUEST_CODE)
    }

    private fun addThemToView(uris: ArrayList<String>) {
        // Only the first entry is previewed; an empty list changes nothing.
        if (uris.size > 0) {
            mIsPhotoAttached = true
            updateButtonStatus()
            findViewById<TextView>(R.id.rRegistrationHelpText)?.visibility = View.GONE
            Glide.with(this)
                .load(uris[0])
                .centerCrop()
                .into(findViewById<ImageView>(R.id.vRegisterImage))
        }
    }

    /**
     * Queries the [android.content.ContentResolver] for the file path of the image specified by an [android.net.Uri]
     *
     * @param context The context used to query
     * @param uri     The Uri to query
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // use closes the cursor on every path; a null cursor or an empty result both give null.
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            return if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.getString(columnIndex)
            } else {
                null
            }
        }
        return null
    }

    private fun sendEmail() {
        // The network send runs off the main thread, and setResult and finish are called from this
        // thread when it completes.
        Thread {
            try {
                val sender = GMailSender("sender@mail.example", "YOUR_MAIL_PASSWORD")
                // The attachment is built only when an image was picked; otherwise attachmentPart
                // is null.
                val attachmentPart = mImageURI?.let { sender.addAttachment(this, it) }

                val subject = getString(R.string.mail_subject)
                val body = getString(R.string.name) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterName)?.text?.toString() +
                        "\n" + getString(R.string.lastname) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterLastname)?.text?.toString() +
                        "\n" + getString(R.string.father_name) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterFatherName)?.text?.toString() +
                        "\n" + getString(R.string.birthdate) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterBirthdate)?.text?.toString() +
                        "\n" + getString(R.string.address) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterAddress)?.text?.toString() +
                        "\n" + getString(R.string.mobile) + ": " +
                        findViewById<TextInputEditText>(R.id.vRegisterMobile)?.text?.toString() +
                        "\n" + getString(R.string.device) + ": android" +
                        "\ntoken: " + mToken

                // With an attachment, the body text is also added as its own MIME part so it
                // travels alongside the image in the multipart message.
                if (attachmentPart != null) {
                    val bodyPart = MimeBodyPart()
                    bodyPart.setText(body)
                    attachmentPart.addBodyPart(bodyPart)
                }
                sender.sendMail(subject, body, attachmentPart, "recipient@mail.example",
                    "recipient@mail.example")
                // Success and failure both close the screen; the caller tells them apart by the
                // result code.
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                Log.e("SendMail", e.message, e)
                setResult(RESULT_NOT_FOUND)
                finish()
            }
        }.start()
    }

    /**
     * Pads the day and month to two digits and leaves the year as given; for example, day 5 and
     * picker month 8 give "05/09/" followed by the year.
     */
    private fun toDate(day: Int, month: Int, year: Int): String {
        var dayTxt = day.toString()
        if (day <= 9) {
            dayTxt = "0$dayTxt"
        }
        var monthTxt = (month + 1).toString()
        if (month + 1 <= 9) {
            monthTxt = "0$monthTxt"
        }
        return "$dayTxt/$monthTxt/$year"
    }

    companion object {
        private const val TAG = "RegisterActivity"
        /**
         * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        private const val RESULT_NOT_FOUND = RESULT_FIRST_USER
        /**
         * Request code shared by pickImageNew and onActivityResult.
         */
        private const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 999
    }
}
