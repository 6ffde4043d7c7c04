/*
 * Keeps this device's push token registered with a web service and turns incoming push messages
 * into system notifications. InitInstance sets the shared instance at once and then replaces it
 * with one holding the token, and FirebaseService passes token changes and messages to whatever
 * getInstance returns. Each web-service call runs on its own ActionThread. A non-null reply
 * stores, in private preferences, the token last accepted for the out-of-state or editorial list.
 */
package com.fg.iloveny.Core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.fg.iloveny.LoadingActivity
import com.fg.iloveny.Model.NetworkedActivity
import com.fg.iloveny.R
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage

import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * Set at once without a token, so pushes that arrive early are still shown, and set again with the
 * token when the instance-id task completes.
 */
private lateinit var instance: Firebase
/**
 * Throws UninitializedPropertyAccessException if read before InitInstance has run.
 */
fun getInstance() = instance

const val EXTRA_DATA = "com.fg.iloveny.EXTRA_FIREBASE_DATA"
const val PREFS_FILE = "com.fg.iloveny.firebase"
/**
 * Key for the token the out-of-state list last accepted; absent means not registered, and the
 * editorial key works the same way.
 */
const val PREFS_OOS = "com.fg.iloveny.firebase_oos"
const val PREFS_EDITORIAL = "com.fg.iloveny.firebase_editorial"

/**
 * Must run before FirebaseService gets any callback, since both of its callbacks go through
 * getInstance.
 */
fun InitInstance(context: Context) {
    val cal = Calendar.getInstance()
    // Raw zone offset in seconds, plus an hour when the zone uses daylight saving time
    zoneOffset = if (cal.timeZone.rawOffset != 0) cal.timeZone.rawOffset / 1000 else 0
    // For example, a raw offset of -18000000 ms gives -18000 above, and -14400 here when the zone
    // uses daylight time.
    if (cal.timeZone.useDaylightTime()) zoneOffset += 3600
    instance = Firebase(context)
    // A new object replaces the old one, so a region chosen on the first is lost. On failure the
    // token stays null and RegisterForRegion sends nothing.
    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { taskResult ->
        instance = Firebase(context, if (taskResult.isSuccessful) taskResult.result?.token else null)
    }
}
/**
 * Seconds sent as zoneOffset on every request URL, and read on the request threads.
 */
var zoneOffset: Int = 0

/**
 * A null token makes RegisterForRegion a no-op, and a null region makes OnNewToken skip the
 * out-of-state list.
 */
class Firebase(
    private val context: Context,
    private var token: String? = null,
    private var region: Int? = null
) {

    /**
     * Re-registers the new token: the out-of-state list only while region 0 is current, and the
     * editorial list always.
     */
    fun OnNewToken(newToken: String) {
        this.region?.let {
            if (it == 0)
                this.RegisterUpdateOos(
                    newToken,
                    this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                        .getString(PREFS_OOS, null)
                )
        }
        this.RegisterUpdateEditorial(newToken)
        this.token = newToken
    }

    /**
     * Region 0 means the out-of-state list. Any other region drops an out-of-state registration
     * and joins that region. Without a token nothing is sent or stored.
     */
    fun RegisterForRegion(region: Int) {
        this.token?.let {
            val storedToken = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_OOS, null)
            if (region == 0) {
                this.RegisterUpdateOos(it, storedToken)
            } else {
                if (storedToken != null) {
                    val actionThread = ActionThread {
                        // Clearing the key on a non-null reply makes a later return to region 0
                        // send an add, not an update.
                        val url = "remove-user-from-out-of-state?device_id=" + URLEncoder.encode(it, "utf-8") + "&zoneOffset=" + zoneOffset
                        val result = NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                        if(result != null) {
                            val pref = this.context?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)?.edit()
                            pref?.putString(PREFS_OOS, null)
                            pref?.commit()
                        }
                    }
                    actionThread.start()
                }
                // Calling with 3 twice sends one add. Going from 3 to 5 adds 5, and no request
                // names 3.
                if (this.region == null || this.region != region)
                {
                    val actionThread = ActionThread {
                        val url = "add-user-to-region?region=" + region + "&device_id=" + URLEncoder.encode(it, "utf-8") + "&zoneOffset=" + zoneOffset
                        NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                    }
                    actionThread.start()
                }
            }
            this.region = region
        }
    }

    /**
     * With no stored token it sends an add. With a different one it sends an update naming the
     * stored one as old_device_id. With the same one it sends nothing.
     */
    private fun RegisterUpdateOos(theToken: String, oosRegistered: String?) {
        if(oosRegistered == null) {
            val actionThread = ActionThread {
                val url = "add-user-to-out-of-state?device_id=" + URLEncoder.encode(theToken, "utf-8") + "&zoneOffset=" + zoneOffset
                val result = NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                // The key is written only on a non-null reply, so a failed add is tried again on
                // the next call.
                if(result != null) {
                    val pref = this.context?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)?.edit()
                    pref?.putString(PREFS_OOS, theToken)
                    pref?.commit()
                }
            }
            actionThread.start()
        } else if(oosRegistered != theToken) {
            val actionThread = ActionThread {
                val url = "update-user-to-out-of-state?device_id=" + URLEncoder.encode(theToken, "utf-8") + "&old_device_id=" + URLEncoder.encode(oosRegistered, "utf-8") + "&zoneOffset=" + zoneOffset
                val result = NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                if(result != null) {
                    val pref = this.context?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)?.edit()
                    pref?.putString(PREFS_OOS, theToken)
                    pref?.commit()
                }
            }
            actionThread.start()
        }
    }

    /**
     * Makes the same add, update or skip choice as RegisterUpdateOos, using the editorial key read
     * here.
     */
    private fun RegisterUpdateEditorial(theToken: String) {
        val editorialRegistered = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_EDITORIAL, null)
        if(editorialRegistered == null) {
            val actionThread = ActionThread {
                val url = "add-user-to-editorial?device_id=" + URLEncoder.encode(theToken, "utf-8") + "&zoneOffset=" + zoneOffset
                val result = NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                if(result != null) {
                    val pref = this.context?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)?.edit()
                    pref?.putString(PREFS_EDITORIAL, theToken)
                    pref?.commit()
                }
            }
            actionThread.start()
        } else if(editorialRegistered != theToken) {
            val actionThread = ActionThread {
                val url = "update-user-to-editorial?device_id=" + URLEncoder.encode(theToken, "utf-8") + "&old_device_id=" + URLEncoder.encode(editorialRegistered, "utf-8") + "&zoneOffset=" + zoneOffset
                val result = NetworkedActivity.PerformRequestToWebserviceOnThread(url, true)
                if(result != null) {
                    val pref = this.context?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)?.edit()
                    pref?.putString(PREFS_EDITORIAL, theToken)
                    pref?.commit()
                }
            }
            actionThread.start()
        }
    }

    /**
     * Shows only messages whose notification has both a title and a body; data-only messages are
     * ignored.
     */
    fun OnMessageReceived(context: Context, message: RemoteMessage) {
        message.let { getMessage ->
            getMessage.notification?.let { it ->
                it.title?.let { title ->
                    it.body?.let { body ->
                        NotificationForMessage(context, title, body, getMessage.data)
                    }
                }
            }
        }

    }

    /**
     * The notification opens LoadingActivity, with the message data attached as JSON under
     * EXTRA_DATA.
     */
    private fun NotificationForMessage(context: Context, title: String, body: String, data: Map<String, String>) {
        val intent = Intent(context, LoadingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val json = JSONObject(data)
        intent.putExtra(EXTRA_DATA, json.toString())
        // The request code is the current milliseconds cut to Int, so intents from different
        // moments stay distinct; FLAG_ONE_SHOT allows one use each.
        val pendingIntent = PendingIntent.getActivity(
            context,
            Date().time.toInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = context.getString(R.string.default_notification_channel_id)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(body).setAutoCancel(true)
                .setSound(notificationSound).setContentIntent(pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26, and creating one again with the same ID keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        }
        // The ID is epoch seconds, so two messages in the same second share an ID and the later
        // replaces the earlier.
        manager.notify(Date().time.div(1000).toInt() /* ID of notification */, notificationBuilder.build())
    }
}
