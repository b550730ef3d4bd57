/*
 * Shows a store bonus card: the holder's name, surname and card number are kept in shared
 * preferences, drawn as an EAN13 barcode and named in the screen title, with a bottom dialog to
 * add or edit them and a confirmed route to registration. Notification extras come in through
 * onCreate or onNewIntent, and setDataFromNotif saves them only when all three are non-empty, then
 * relaunches the activity with the extras blanked. getCardHolder and setCardHolder share the
 * preference file as the only card state, and showBarCode redraws from it on every onResume and
 * after each dialog save.
 */
package ge.vlad.vladsupermarket

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.DialogPlusBuilder
import com.orhanobut.dialogplus.ViewHolder

class MainActivity : AppCompatActivity() {
    /**
     * The most recent add-card dialog, kept so the save handler can dismiss it; each
     * openAddCardDialog call replaces it.
     */
    private var mDialogPlus: DialogPlus? = null
    lateinit var mContext: Context
    private var mNotificationManager: NotificationManager? = null
    /**
     * Extras read from the launching intent; an empty string means that extra was absent.
     */
    private var mName = ""
    private var mSurName = ""
    private var mCode = ""
    private var mEan13: EAN13? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no application context, onCreate returns before any layout is set.
        mContext = applicationContext ?: return
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        actionBar?.hide()
        initViews()
        // Read before setDataFromNotif runs, with a missing extra becoming "".
        mName = intent?.getStringExtra(Constants.PENDING_NAME) ?: ""
        mSurName = intent?.getStringExtra(Constants.PENDING_SURNAME) ?: ""
        mCode = intent?.getStringExtra(Constants.PENDING_CODE) ?: ""
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears posted notifications, including the ongoing one FCMService posts with id 0, once
        // the screen opens.
        mNotificationManager?.cancelAll()
        setDataFromNotif()
    }

    override fun onNewIntent(intent: Intent?) {
        // With CLEAR_TOP and SINGLE_TOP from the notification, a running instance gets the extras
        // here instead of in onCreate.
        mName = intent?.getStringExtra(Constants.PENDING_NAME) ?: ""
        mSurName = intent?.getStringExtra(Constants.PENDING_SURNAME) ?: ""
        mCode = intent?.getStringExtra(Constants.PENDING_CODE) ?: ""
        mNotificationManager?.cancelAll()
        setDataFromNotif()

        super.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the registration request is handled; RESULT_FIRST_USER means the mail failed, and
        // any other code, such as a cancel, shows nothing.
        if (requestCode == Constants.REQUEST_CODE_REGISTER) {
            when (resultCode) {
                RESULT_OK -> {
                    Toast.makeText(mContext, R.string.mail_success, Toast.LENGTH_LONG).show()
                }
                RESULT_FIRST_USER -> {
                    Toast.makeText(mContext, R.string.mail_error, Toast.LENGTH_LONG).show()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initViews() {
        findViewById<TextView>(R.id.mWebsite)?.text = Html.fromHtml(getString(R.string.website), Html.FROM_HTML_MODE_COMPACT)
        Linkify.addLinks(findViewById<TextView>(R.id.mWebsite), Linkify.ALL)
        findViewById<TextView>(R.id.mWebsite)?.movementMethod = LinkMovementMethod.getInstance()

        // The add button's label becomes the edit text when a complete card is already stored.
        if (getCardHolder() != null) {
            findViewById<Button>(R.id.mAddCard)?.setText(R.string.edit_card)
        }
        findViewById<Button>(R.id.mAddCard)?.setOnClickListener {
            openAddCardDialog()
        }

        findViewById<Button>(R.id.mRegister)?.setOnClickListener {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setMessage(R.string.hint_text)
            alertDialog.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
            }
            alertDialog.setPositiveButton(R.string.continue_registration) { _, _ ->
                val intent = Intent(mContext, RegisterActivity::class.java)
                // This request code is the one onActivityResult checks to choose a toast.
                startActivityForResult(intent, Constants.REQUEST_CODE_REGISTER)
            }
            alertDialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws from preferences each time the screen comes to the front, including the return
        // from RegisterActivity.
        showBarCode()
    }

    private fun setDataFromNotif() {
        // All three values must be present; a name and surname with no code saves nothing.
        if (mName != "" && mSurName != "" && mCode != "") {
            setCardHolder(mName, mSurName, mCode)
            // Blanking the extras first means the relaunched instance finds empty values and does
            // not save and relaunch again.
            intent.putExtra(Constants.PENDING_NAME, "")
            intent.putExtra(Constants.PENDING_SURNAME, "")
            intent.putExtra(Constants.PENDING_CODE, "")
            // Finishing and restarting with the same intent rebuilds the screen from the values
            // just saved.
            finish()
            startActivity(intent)
        }
    }

    private fun openAddCardDialog() {
        val builder: DialogPlusBuilder = DialogPlus.newDialog(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_register_card, null)
        val dialogTitle: TextView? = view.findViewById(R.id.dialogTitle)
        val nameInput: TextInputEditText? = view.findViewById(R.id.name)
        val lastName: TextInputEditText? = view.findViewById(R.id.lastname)
        val cardNumber: TextInputEditText? = view.findViewById(R.id.card_number)
        val saveButton: Button? = view.findViewById(R.id.save_button)

        // One watcher serves all three inputs, so an edit in any field rechecks every field.
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                // A card number of 12 or 13 characters is accepted, so 12 enables the button and
                // 11 or 14 disables it.
                if (!TextUtils.isEmpty(nameInput?.text) && !TextUtils.isEmpty(lastName?.text)
                    && (cardNumber?.text?.length == 12  || cardNumber?.text?.length == 13)) {
                    saveButton?.isEnabled = true
                    saveButton?.background = ContextCompat.getDrawable(mContext, R.drawable.green_rounded_bg)
                } else {
                    saveButton?.isEnabled = false
                    saveButton?.background = ContextCompat.getDrawable(mContext, R.drawable.disabled_rounded_bg)
                }
            }
        }

        nameInput?.addTextChangedListener(watcher)
        lastName?.addTextChangedListener(watcher)
        cardNumber?.addTextChangedListener(watcher)

        // DialogPlus takes the click listeners of the content's views, so the save runs on the
        // touch that ends a press, as a click would; returning false lets the button still handle
        // the touch.
        saveButton?.setOnTouchListener { button, event ->
            if (event.action == MotionEvent.ACTION_UP && button.isPressed) cardNumber?.text?.let { cardNum ->
                try {
                    val name = nameInput?.text?.toString()
                    val surname = lastName?.text?.toString()
                    // The save is committed before showBarCode runs, so if the barcode step
                    // throws, the toast appears with the new values already stored and the dialog
                    // still open.
                    setCardHolder(name, surname, cardNum.toString())
                    showBarCode()
                    mDialogPlus?.dismiss()
                } catch (e: Exception) {
                    Toast.makeText(mContext, R.string.ean13_error, Toast.LENGTH_LONG).show()
                }
            }
            false
        }

        // The watchers are attached before these setText calls, so prefilling a stored card runs
        // the check and can enable the button at once.
        val holder = getCardHolder()
        if (holder != null) {
            dialogTitle?.setText(R.string.edit_bonus_card)
            nameInput?.setText(holder.name)
            lastName?.setText(holder.lastName)
            cardNumber?.setText(holder.cardNumber)
        }
        builder.setContentHolder(ViewHolder(view))
        builder.setMargin(16, 0, 16, 0)
        builder.setGravity(Gravity.BOTTOM)
        builder.setCancelable(true)
        builder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        // Stored so the save handler can close this exact dialog.
        mDialogPlus = builder.create()
        mDialogPlus?.show()
    }

    private fun getCardHolder(): CardHolder? {
        // With no preference file there is no card, and callers take the no-card path.
        val sharedPreferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE) ?: return null
        val name = sharedPreferences.getString(Constants.CARD_HOLDER_NAME, null)
        val lastName = sharedPreferences.getString(Constants.CARD_HOLDER_LAST_NAME, null)
        val cardNumber = sharedPreferences.getString(Constants.CARD_HOLDER_CARD_NUMBER, null)
        // A card counts only when all three keys exist; setCardHolder writes the three together.
        if (name == null || lastName == null || cardNumber == null) {
            return null
        }
        return CardHolder().apply {
            this.name = name
            this.lastName = lastName
            this.cardNumber = cardNumber
        }
    }

    /**
     * Passing null to putString removes that key, so a null name afterwards makes getCardHolder
     * report no card.
     */
    private fun setCardHolder(name: String?, lastName: String?, cardNumber: String?) {
        val sharedPreferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE) ?: return
        sharedPreferences.edit().apply {
            putString(Constants.CARD_HOLDER_NAME, name)
            putString(Constants.CARD_HOLDER_LAST_NAME, lastName)
            putString(Constants.CARD_HOLDER_CARD_NUMBER, cardNumber)
            // commit writes synchronously, so a getCardHolder call made right after, as in the
            // save handler, sees the new values.
            commit()
        }
    }

    private fun showBarCode() {
        // With no stored card, the placeholder image and the generic title are shown instead.
        val holder = getCardHolder() ?: run {
            Glide.with(this).load(R.drawable.background_2).into(findViewById<ImageView>(R.id.mBarCode))
            findViewById<TextView>(R.id.vTitle)?.text = getString(R.string.title_main)
            return
        }

        mEan13 = EAN13(holder.cardNumber)
        // Asks for a 450 by 220 bitmap; if none comes back, the image view keeps whatever it
        // showed before.
        mEan13?.getBitmap(450, 220)?.let {
            Glide.with(this).load(it).into(findViewById<ImageView>(R.id.mBarCode))
        }

        // The title is parsed as HTML, so the holder's name and surname appear in bold between the
        // two string resources.
        findViewById<TextView>(R.id.vTitle)?.text = Html.fromHtml(getString(R.string.title_part_) +
                " <b>"+ holder.name + " " + holder.lastName + " </b>" +
                getString(R.string.title_main_))
    }

    /**
     * Encodes the code as UPC-A with ZXing at 300 by 220 and returns null when the writer rejects
     * it.
     */
    private fun generateBarCodeBitmap(code: String): Bitmap? {
        val writer = MultiFormatWriter()
        val widthDp = 300
        val heightDp = 220
        return try {
            val bitMatrix = writer.encode(code, BarcodeFormat.UPC_A, widthDp, heightDp)

            BarcodeEncoder().createBitmap(bitMatrix)
        } catch (e: WriterException) {
            null
        }
    }

    /**
     * Plain holder for a stored card; reading a lateinit field before it is set throws, but
     * getCardHolder sets all three before returning one.
     */
    class CardHolder {
        lateinit var name: String
        lateinit var lastName: String
        lateinit var cardNumber: String
    }
}
