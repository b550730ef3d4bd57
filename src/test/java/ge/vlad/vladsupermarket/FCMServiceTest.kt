/*
 * Drives FCMService with data-only RemoteMessages in Robolectric and checks the notification it
 * posts and what happens when that notification is opened. deliver builds a fresh service for each
 * message and returns the one notification left in the shadow NotificationManager. tap sends that
 * notification's content intent and starts the activity it launched, through startApp. Stored card
 * numbers are read back from SharedPreferences to see whether a screen that handled the intent
 * saved the card.
 */
package ge.vlad.vladsupermarket

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun deliver(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // single() fails unless exactly one notification is posted, so a later message has to
        // replace an earlier one rather than stack beside it.
        return notifications.allNotifications.single()
    }

    /** Taps the notification and returns the screen that it opens. */
    private fun tap(notification: Notification): MainActivity {
        notification.contentIntent.send()
        return startApp(shadowOf(app).nextStartedActivity)
    }

    private fun storedCode() = app.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE)
        .getString(Constants.CARD_HOLDER_CARD_NUMBER, null)

    @Test
    fun aDataMessagePostsOneNotification() {
        // This first message exists only to be replaced: the second deliver's single() would throw
        // if both stayed posted.
        deliver("title" to "First", "body" to "Old", "name" to "Bob", "surname" to "Ray", "code" to "012345678905")
        val posted = deliver("title" to "Your card", "body" to "Tap to add it", "name" to "Ann", "surname" to "Lee", "code" to "400638133393")
        assertEquals("254659", posted.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("254659") != null)
        assertEquals("Your card", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to add it", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.notif_icon, posted.smallIcon.resId)
        assertEquals(NotificationCompat.PRIORITY_HIGH, posted.priority)
        // The notification is ongoing, so it stays until the app clears it, which the next test
        // checks after the tap.
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val intent = shadowOf(posted.contentIntent).savedIntent
        // The content intent opens MainActivity and carries name, surname and code as extras, not
        // the message's title or body.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("Ann", "Lee", "400638133393"),
            listOf(Constants.PENDING_NAME, Constants.PENDING_SURNAME, Constants.PENDING_CODE).map { intent.getStringExtra(it) })
    }

    @Test
    fun tappingTheNotificationSavesTheCardAndShowsIt() {
        val opened = tap(deliver("title" to "t", "body" to "b", "name" to "Ann", "surname" to "Lee", "code" to "400638133393"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("400638133393", storedCode())
        // The screen opened by the tap saves the card, clears the notification and finishes while
        // starting a fresh MainActivity.
        assertTrue(opened.isFinishing)
        val restarted = startApp(shadowOf(opened).nextStartedActivity)
        assertFalse(restarted.isFinishing)
        // The restarted screen shows the stored card, and its barcode reads 4006381333931 because
        // ZXing appends check digit 1 to the twelve stored digits.
        assertEquals("4006381333931", restarted.barcode(R.id.mBarCode))
        assertEquals("Bonus card of Ann Lee Show this barcode at the checkout.", restarted.text(R.id.vTitle))
    }

    @Test
    fun aRunningScreenTakesTheCardAndAMessageWithoutACodeSavesNothing() {
        // An already running MainActivity gets the notification intent through onNewIntent instead
        // of being created.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        val incomplete = deliver("title" to "t", "body" to "b", "name" to "Ann", "surname" to "Lee")
        running.newIntent(shadowOf(incomplete.contentIntent).savedIntent)
        // Without a code, the running screen saves nothing and stays open.
        assertNull(storedCode())
        assertFalse(running.get().isFinishing)
        // A screen opened by tapping the incomplete notification likewise starts no replacement
        // activity.
        assertNull(shadowOf(tap(incomplete)).nextStartedActivity)
        assertNull(storedCode())
        // A message with no title or body still posts a notification, and its code is enough for
        // the running screen to save the card, clear the notification and finish.
        running.newIntent(shadowOf(deliver("name" to "Ann", "surname" to "Lee", "code" to "400638133393").contentIntent).savedIntent)
        assertEquals("400638133393", storedCode())
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(running.get().isFinishing)
    }
}
