/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * DeeplinkActivity, and announces token refreshes to the rest of the app. onMessageReceived copies
 * the data payload, or failing that the notification payload, into instance fields, then
 * sendNotification builds a one-shot PendingIntent from those fields and picks a style. With an
 * icon URL, a background task downloads the image and posts a big-picture notification; otherwise
 * a text notification is posted at once. Every style reads the shared fields and one lazily built
 * NotificationCompat.Builder, so the fields must be set before sendNotification runs.
 */
package com.quavidor.saathi.io

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.orhanobut.logger.Logger
import com.quavidor.saathi.R
import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.ui.activity.DeeplinkActivity

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG: String? = "MyFirebaseMsgService"
    /**
     * Fetched by whichever send method runs first; that null check also ensures the channel is
     * created only once per service instance, on Android O and later.
     */
    private var notificationManager: NotificationManager? = null

    /**
     * These fields hold the latest message between onMessageReceived and the notification
     * builders; a pending image download keeps its own message's values and puts them back when
     * it posts.
     */
    private var content_type: String? =""
    private var content_id: String? =""
    private var notification_key: String? =""
    private var url: String? =""
    private var web_url: String? =""
    private var image: String? =""
    private var message: String? =""
    private var title: String? =""
    private var deep_link_type: String? =""

    private var model: String? =""
    private var id: String? =""

    /**
     * Made by sendNotification and read by every style through setContentIntent.
     */
    private var pi: PendingIntent? = null
    /**
     * Set only in onPostExecute, just before the big-picture notification is posted; it is null
     * when the download failed or the data could not be decoded.
     */
    private var bitmap: Bitmap? = null

    /**
     * Passed to the activity as the "image" extra; the download uses `image` instead, which holds
     * the icon URL.
     */
    private var notification_image:String?=""


    /**
     * All styles share this builder and reconfigure it on each call, so values set by one style
     * and not reset by another (ticker, when, channel id) carry over to later notifications.
     */
    val notificationBuilder:NotificationCompat.Builder by lazy {

        NotificationCompat.Builder(this, NotificationHelper.PRIMARY_CHANNEL)
    }

    /**
     * This locks the service instance, the same monitor onPostExecute takes, so a new message
     * cannot rewrite the fields while a downloaded picture is being posted.
     */
    @Synchronized
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
         val data = remoteMessage.data
        // Data messages take precedence, and a missing key becomes null. Example:
        // {"title":"Hi","body":"New song"} with no "icon" leaves image null, so sendNotification
        // posts the text style at once.
        if (data.isNotEmpty()) {
             id = data["id"]
             content_type = data["content_type"]
             image = data["icon"]
             title = data["title"]

            deep_link_type=data["deep_link_type"]
            model=data["model"]
             message = data["body"]
             notification_key = data["notification_key"]
            content_id=data["content_id"]
            url = data["url"]
            web_url = data["web_url"]

            notification_image=data["notification_generic_img"]

            sendNotification()
        }
        else if (remoteMessage.notification != null) {
            // Nothing of an earlier data message is carried into this one's deep link
            id = null; content_type = null; content_id = null; notification_key = null
            url = null; deep_link_type = null; notification_image = null
            title = remoteMessage.notification?.title
            image = remoteMessage.notification?.icon
            message = remoteMessage.notification?.body
            // A notification payload without a body posts nothing.
            message?.let {
                Logger.d("Message Notification Body:   "+it)
                sendNotification()
            }
        }
    }

    /**
     * The token is saved to prefs before the broadcast is sent, so anything reacting to the
     * broadcast already finds the new value there; `!!` throws if the application instance is not
     * set.
     */
    override fun onNewToken(token: String) {
        Logger.d("FCM token refreshed")
        SaathiApplication.instance!!.prefs.fcmToken = token
        sendRegistrationToServer()
    }

    /**
     * This only sends an in-process broadcast and does nothing when the application instance is
     * null.
     */
    fun sendRegistrationToServer() {
        SaathiApplication.instance?.let { context ->
            context.localBroadcastManager.sendBroadcast(Intent("ACTION_TOKEN_CHANGE"))
        }
    }

    fun sendNotification() {
        val intent = Intent(this, DeeplinkActivity::class.java)
        intent.putExtra("content_type", content_type)
        intent.putExtra("content_id", content_id)
        intent.putExtra("notification_key", notification_key)
        intent.putExtra("id", id)
        intent.putExtra("url", url)
        intent.putExtra("deep_link_type", deep_link_type)
        intent.putExtra("title", title)
        intent.putExtra("message", message)
        intent.putExtra("image", notification_image)
        // CLEAR_TOP together with SINGLE_TOP reuses an existing DeeplinkActivity at the top of the
        // task, delivering the intent to it instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // A random request code keeps each PendingIntent distinct, so a later notification's
        // extras do not replace an earlier one's; FLAG_ONE_SHOT lets it fire only once.
        pi= PendingIntent.getActivity(
            this, Random().nextInt(), intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // With an icon URL the image is downloaded first and shown as a big picture
        if (!image.isNullOrEmpty()) {
            // The task copies the current fields when it is constructed, and the network read runs
            // off the main thread.
            GetNotificationTask().execute()
        }else{
            sendMiniStyleNotification()
        }


    }



    /**
     * Returns null for a null or empty URL, for an IOException, or when the data does not decode
     * as an image. The stream is closed by `use`, and the connection is disconnected in `finally`
     * on every path; connecting times out after 7000 ms.
     */
    fun getBitmapFromURL(strURL: String?): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            if (!strURL.isNullOrEmpty()) {
                val url = URL(strURL)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 7000
                connection.doInput = true
                connection.connect()

                val input: InputStream = connection.inputStream
                return input.use { BitmapFactory.decodeStream(it) }
            } else {
                null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } finally {
            connection?.disconnect()
        }

    }

    fun sendBigTextStyleNotification() {
        if (notificationManager == null) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    NotificationHelper.PRIMARY_CHANNEL,
                    NotificationHelper.PRIMARY_CHANNEL,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(channel)
            }
        }
        val notification=notificationBuilder
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setTicker(title)
            .setWhen(0).setColor(ContextCompat.getColor(applicationContext, R.color.gray_bg))
            .setAutoCancel(true).setContentTitle(title)
            .setContentText("content text")
            .setSubText("sub text")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            ).setContentIntent(pi)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setContentText(message)
            .build()

        // A random id gives each notification its own slot instead of replacing the previous one.
        notificationManager!!.notify(Random().nextInt(), notification)
    }

    /**
     * Used when the message has no icon URL: it posts a text notification with the launcher icon
     * as its large icon.
     */
    fun sendMiniStyleNotification() {
        if (notificationManager == null) {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(NotificationHelper.PRIMARY_CHANNEL, NotificationHelper.PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(channel)
            }
        }


            val notification=notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(applicationContext, R.color.gray_bg))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle(notificationBuilder)
                    .setSummaryText(message))
                .setContentIntent(pi)
                .setContentTitle(title)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher))
                .setContentText(message)
                .build()

        // A random id keeps earlier notifications visible.
        notificationManager!!.notify(Random().nextInt(), notification)
    }

    /**
     * Runs on the main thread from onPostExecute, after title, message, pi and bitmap have been
     * restored to the downloading message's values.
     */
    fun sendBigPictureStyleNotification() {
        if (notificationManager == null) {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(NotificationHelper.PRIMARY_CHANNEL, NotificationHelper.PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(channel)
            }
        }
        val notification=notificationBuilder.setTicker(title)
            .setWhen(0)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setChannelId(NotificationHelper.PRIMARY_CHANNEL)
            .setContentText(message)
            .setContentIntent(pi)
            .setColor(ContextCompat.getColor(applicationContext, R.color.gray_bg))
            .setStyle(NotificationCompat.BigPictureStyle(notificationBuilder)
                .bigPicture(bitmap)
                .setSummaryText(message))
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.mipmap.ic_launcher
                )
            ).build()

        notificationManager!!.notify(Random().nextInt(), notification)
    }

    private inner class GetNotificationTask : AsyncTask<Unit, Unit, Unit>() {
        // This message's values, since a later message may replace the fields during the download
        private val taskTitle = title
        private val taskMessage = message
        private val taskPi = pi
        private val taskImage = image
        /**
         * Written in doInBackground and read back in onPostExecute.
         */
        private var taskBitmap: Bitmap? = null

        override fun doInBackground(vararg params: Unit?) {
            taskBitmap = getBitmapFromURL(taskImage)
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            // Restoring the fields and posting happen under one lock, so onMessageReceived cannot
            // overwrite them between the two steps.
            synchronized(this@MyFirebaseMessagingService) {
                title = taskTitle; message = taskMessage; pi = taskPi; bitmap = taskBitmap
                sendBigPictureStyleNotification()
            }
        }

    }



}
