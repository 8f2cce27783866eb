/*
 * Turns incoming push data messages into stored events and a system notification, and uploads new
 * push tokens. onMessageReceived copies the known data keys into an Events object and stores it
 * through MessagesHelper.addOnlineMessages. It then posts a notification whose tap opens
 * LoginActivity with extras that point at that message. onNewToken passes each fresh token to
 * refreshTokenIfNecessary. That method sends the token through RestRequestHelper only when the
 * logged-in user's stored Android tokens do not already contain it.
 */
package de.brisarix.eConnect.utils.messages

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.LoginActivity
import de.brisarix.eConnect.rest.RestRequestHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.PhonePushData
import de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.Push_Store
import org.json.JSONException

class BrisarixFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Data payload keys that are mapped onto the matching Events fields.
     */
    private val TEXT = "Text"
    private val CREATE_DATE = "Create_Date"
    private val ICCID = "ICCID"
    private val QUIT_DATE = "Quit_Date"
    private val PRIO = "Prio"
    private val TYPE = "Type"

    /**
     * Payload key carrying the event number; if it is missing or not an integer, eventNumber stays
     * -1.
     */
    private val MY_EVENTS_ID = "my_Events_ID"
    private val MY_EVENTS = "my_Events"

    /**
     * Channel used for notifications that have text; createNotificationChannels registers it with
     * high importance.
     */
    val NOTIFICATION_CHANNEL_ID_COLLECTIONS: String = "101010"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        for (key in remoteMessage.data.keys) {
            Log.i("Messaging,", key)
        }

        val events = Events()
        var eventNumber = -1
        try {

            // Every key is compared against each name, and unknown keys are ignored. A non-integer
            // Prio or Type becomes null; for example, "Prio" = "high" yields null, which
            // addOnlineMessages then stores as 0.
            for (key in remoteMessage.data.keys) {
                val keyValue = remoteMessage.data[key]
                if (key == TEXT) events.text = keyValue.toString()
                if (key == CREATE_DATE) events.create_Date = keyValue.toString()
                if (key == ICCID) events.ICCID = keyValue.toString()
                if (key == QUIT_DATE) events.quit_Date = keyValue.toString()
                if (key == PRIO) events.prio = keyValue.toString().toIntOrNull()
                if (key == TYPE) events.type = keyValue.toString().toIntOrNull()
                if (key == MY_EVENTS_ID) eventNumber = keyValue.toString().toIntOrNull() ?: -1
            }
        } catch (e: JSONException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // The event is stored before any notification is built, whether or not it has text.
        MessagesHelper.addOnlineMessages(events, eventNumber)

        val builder: Notification.Builder
        // Only messages with text use the channel builder and make sure the channel exists.
        // Messages without text use the builder without a channel.
        if (events.text != null) {
            builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID_COLLECTIONS)
            createNotificationChannels()
        } else {
            builder = Notification.Builder(this)
        }

        // The extras tell LoginActivity to open the messages view at this event number and type;
        // the type may be null.
        val resultIntent = Intent(this, LoginActivity::class.java)
        resultIntent.putExtra("DASHBOARD_START_MESSAGES", true)
        resultIntent.putExtra("DASHBOARD_MESSAGE_NUMBER", eventNumber)
        resultIntent.putExtra("DASHBOARD_MESSAGE_TYPE", events.type)

        val resultPendingIntent: PendingIntent?
        // Prepare intent which is triggered if the
        // notification is selected
        val stackBuilder = TaskStackBuilder.create(this)
        // Adds the Intent together with its parent back stack
        stackBuilder.addNextIntentWithParentStack(resultIntent)
        // Gets a PendingIntent containing the entire back stack
        resultPendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Build notification
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification ID 0 is reused for every message, so a new notification replaces the
        // previous one. The pending intent also uses request code 0 with FLAG_UPDATE_CURRENT, so
        // its extras are overwritten with those of the latest message.
        notificationManager.notify(
            0, builder
                .setContentTitle(events.text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true).build()
        )
    }

    /**
     * Android leaves an existing channel with the same ID in place, so calling this for every
     * message with text is harmless.
     */
    private fun createNotificationChannels(){
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Construct channels

        val alarmsNotificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID_COLLECTIONS, getString(R.string.alarms),
            NotificationManager.IMPORTANCE_HIGH
        )

        notificationManager.createNotificationChannel(alarmsNotificationChannel)
    }

    override fun onNewToken(token: String) {
        refreshTokenIfNecessary(token)
    }

    companion object {

        /**
         * Provides the device model as the token's phone name, or "no name" if reading it throws
         * IllegalStateException.
         */
        private fun getPhoneName(): String {
            return try {
                Build.MODEL
            } catch (e: IllegalStateException) {
                "no name"
            }
        }

        /**
         * Returns early when the token is null, there is no user, the user has no username, or the
         * token already appears among the stored android_tokens. Otherwise it builds a MyUser
         * holding only a push store with a single PhonePushData entry (device name, token) and
         * sends it. For example, with stored tokens ["a"] and a new token "b", the upload happens.
         */
        fun refreshTokenIfNecessary(token: String?) {
            if (token == null || App.get().myUser == null) {
                return
            }
            val username = App.get().myUser.my_User?.general?.username
            if (username == null) {
                return
            }
            val tokens: List<PhonePushData>? =
                App.get().myUser.my_User?.push_Store?.android_tokens

            if (tokens != null && tokens.any { token == it.push_Token }) {
                return
            }

            val user = MyUser(
                de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.My_User(
                    Push_Store(
                        PhonePushData(
                            getPhoneName(),
                            token
                        )
                    )
                )
            )
            RestRequestHelper.putAndroidPushToken(user)
        }
    }
}
