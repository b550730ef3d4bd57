/*
 * Exercises MainActivity's bonus card screen in Robolectric: the first-start layout, the add and
 * edit dialog with its save rules, the barcode drawn from the stored number, and the card coming
 * back after a restart. saveCard opens the dialog from mAddCard, types the three fields, taps save
 * and then idles so the image has been set. Results are checked through SharedPreferences and by
 * decoding the shown bitmap with ZXing, so a test sees what a scanner would read rather than the
 * number that was typed.
 */
package ge.vlad.vladsupermarket

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun saveCard(activity: MainActivity, name: String, lastName: String, number: String) {
        activity.findViewById<TextView>(R.id.mAddCard).performClick()
        activity.findViewById<TextView>(R.id.name).text = name
        activity.findViewById<TextView>(R.id.lastname).text = lastName
        activity.findViewById<TextView>(R.id.card_number).text = number
        activity.touch(R.id.save_button)
        idle(activity)
    }

    /**
     * Null marks a key that was never written, so three nulls mean that nothing was saved.
     */
    private fun storedCard(): List<String?> {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE)
        return listOf(Constants.CARD_HOLDER_NAME, Constants.CARD_HOLDER_LAST_NAME, Constants.CARD_HOLDER_CARD_NUMBER)
            .map { preferences.getString(it, null) }
    }

    private fun showsThePlaceholder(activity: MainActivity): Boolean {
        val shown = (activity.findViewById<ImageView>(R.id.mBarCode).drawable as BitmapDrawable).bitmap
        // The image counts as the placeholder while its centre pixel has exactly this colour.
        return shown.getPixel(shown.width / 2, shown.height / 2) == Color.rgb(187, 222, 251)
    }

    @Test
    fun opensTheMainScreen() {
        val activity = startApp()
        assertTrue(showsThePlaceholder(activity))
        assertEquals(activity.getString(R.string.title_main), activity.text(R.id.vTitle))
        val website = activity.findViewById<TextView>(R.id.mWebsite)
        // Exactly one URL span together with LinkMovementMethod means the website text holds one
        // tappable link.
        assertEquals(1, (website.text as Spanned).getSpans(0, website.text.length, URLSpan::class.java).size)
        assertTrue(website.movementMethod is LinkMovementMethod)
        assertEquals(activity.getString(R.string.add_card), activity.text(R.id.mAddCard))
        assertEquals(activity.getString(R.string.register), activity.text(R.id.mRegister))
    }

    @Test
    fun addsACardAndShowsItsBarcode() {
        val activity = startApp()
        saveCard(activity, "Ann", "Lee", "400638133393")
        assertEquals(listOf("Ann", "Lee", "400638133393"), storedCard())
        // The dialog closes after a successful save, so its save button is no longer in the view
        // tree.
        assertNull(activity.findViewById(R.id.save_button))
        // The twelve digits 400638133393 are stored as typed, but the drawn code carries ZXing's
        // check digit: odd places 4+0+3+1+3+9=20, even places (0+6+8+3+3+3)×3=69, and 89 rounded
        // up to 90 gives 1.
        assertEquals("4006381333931", activity.barcode(R.id.mBarCode))
        assertEquals("Bonus card of Ann Lee Show this barcode at the checkout.", activity.text(R.id.vTitle))
    }

    @Test
    fun saveIsEnabledOnlyWithBothNamesAndTwelveOrThirteenDigits() {
        val activity = startApp()
        saveCard(activity, "", "Lee", "400638133393")
        // With the first name empty, save is disabled and its background is grey.
        assertEquals(false, activity.findViewById<TextView>(R.id.save_button).isEnabled)
        assertEquals(grey, activity.buttonColour(R.id.save_button))
        activity.findViewById<TextView>(R.id.name).text = "Ann"
        // Typing the missing name turns save green with no further step, so the button's state
        // follows each text change.
        assertEquals(green, activity.buttonColour(R.id.save_button))
        activity.findViewById<TextView>(R.id.card_number).text = "40063813339"
        // Eleven digits fall outside the allowed 12 or 13, so save turns grey again.
        assertEquals(grey, activity.buttonColour(R.id.save_button))
        activity.touch(R.id.save_button)
        // Touching the disabled button writes nothing.
        assertEquals(listOf(null, null, null), storedCard())
    }

    @Test
    fun aNumberThatIsNoEan13LeavesThePreviousImage() {
        val activity = startApp()
        // Both numbers pass the save rule, yet ZXing rejects them: the first ends in 2 where the
        // check digit is 1, and the second holds a letter. They are still stored and titled, but
        // getBitmap returns null and the placeholder stays.
        for (number in listOf("4006381333932", "40063813339A")) {
            saveCard(activity, "Ann", "Lee", number)
            assertEquals(number, storedCard()[2])
            assertTrue(showsThePlaceholder(activity))
            assertEquals("Bonus card of Ann Lee Show this barcode at the checkout.", activity.text(R.id.vTitle))
        }
    }

    @Test
    fun editsTheStoredCard() {
        // A second launch reads the card saved by the first, so the dialog opens in edit mode with
        // the fields filled in and save already green.
        saveCard(startApp(), "Ann", "Lee", "400638133393")
        val activity = startApp()
        assertEquals(activity.getString(R.string.edit_card), activity.text(R.id.mAddCard))
        activity.findViewById<TextView>(R.id.mAddCard).performClick()
        assertEquals(activity.getString(R.string.edit_bonus_card), activity.text(R.id.dialogTitle))
        assertEquals("Ann", activity.text(R.id.name))
        assertEquals("400638133393", activity.text(R.id.card_number))
        assertEquals(green, activity.buttonColour(R.id.save_button))
        activity.findViewById<TextView>(R.id.lastname).text = "Ray"
        activity.findViewById<TextView>(R.id.card_number).text = "9780201379624"
        activity.touch(R.id.save_button)
        idle(activity)
        assertEquals(listOf("Ann", "Ray", "9780201379624"), storedCard())
        // A 13-digit number whose check digit is correct, here 4, is drawn unchanged.
        assertEquals("9780201379624", activity.barcode(R.id.mBarCode))
        assertEquals("Bonus card of Ann Ray Show this barcode at the checkout.", activity.text(R.id.vTitle))
    }

    @Test
    fun theStoredCardComesBackWhenTheAppStartsAgain() {
        // Only SharedPreferences carries the card over to the newly started activity.
        saveCard(startApp(), "Ann", "Lee", "400638133393")
        val activity = startApp()
        assertEquals("4006381333931", activity.barcode(R.id.mBarCode))
        assertEquals("Bonus card of Ann Lee Show this barcode at the checkout.", activity.text(R.id.vTitle))
    }
}
