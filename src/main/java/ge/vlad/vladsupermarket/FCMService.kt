package ge.vlad.vladsupermarket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Turns FCM data messages into a single notification that opens MainActivity with the card holder
 * details attached.
 */
class FCMService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only the data payload is read, so a missing "title", "body", "name", "surname" or "code"
        // key yields null here and in the extras.
        val notificationBody: Map<String, String> = remoteMessage.data
        val notificationTitle = notificationBody["title"]
        val notificationDescription = notificationBody["body"]
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Runs before every notification is posted; the existence check inside makes repeat calls
        // do nothing.
        createNotificationChannel()
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // With both flags, an existing MainActivity on top is reused and gets the extras
            // through onNewIntent instead of a second copy being started.
            flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(Constants.PENDING_NAME, notificationBody["name"])
            putExtra(Constants.PENDING_SURNAME, notificationBody["surname"])
            putExtra(Constants.PENDING_CODE, notificationBody["code"])
        }

        // FLAG_ONE_SHOT lets this intent fire only once, FLAG_UPDATE_CURRENT puts this message's
        // extras into a pending intent that an earlier message left, and FLAG_IMMUTABLE fixes them.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Must match the id registered in createNotificationChannel; on API 26+ a notification for
        // an unregistered channel is not shown.
        val builder = NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(notificationTitle)
            .setContentText(notificationDescription)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationDescription))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setSound(uri)
            .setContentIntent(pendingIntent)
        with(NotificationManagerCompat.from(this)) {
            // A fixed id, so each new notification replaces the previous one
            notify(0, builder.build())
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Sample Store notification channel"
            val description = "This is Sample Store's notification channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
            }
            // Register the channel with the system
            val notificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
            // An existing channel is left untouched, so later edits to its name, description or
            // importance do not reach devices that already have it.
            if (notificationManager?.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID) == null) {
                notificationManager?.createNotificationChannel(channel)
            }
        }
    }
}
