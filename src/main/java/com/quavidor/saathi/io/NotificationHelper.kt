/*
 * Creates the app's two notification channels on Android O and later as soon as it is constructed,
 * and posts platform Notification.Builder notifications through a NotificationManager obtained on
 * first use. The primary channel uses default importance; the secondary uses high importance with
 * a blue light. Both show their full content on the lock screen, and each channel's id doubles as
 * its visible name.
 */
package com.quavidor.saathi.io

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {
    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Creating a channel whose id already exists does not reset its importance, so constructing
     * the helper again leaves the user's settings in place.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val importanceDefault = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(PRIMARY_CHANNEL,
                PRIMARY_CHANNEL,
                importanceDefault)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)

            val importanceHigh = NotificationManager.IMPORTANCE_HIGH
            val secondaryChannel = NotificationChannel(SECONDARY_CHANNEL,
                SECONDARY_CHANNEL,
                importanceHigh)
            secondaryChannel.setLightColor(Color.BLUE)
            secondaryChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(secondaryChannel)

        }
    }

    /**
     * Builds the notification and posts it; a later post with the same id replaces it.
     */
    fun notify(id: Int, notification: Notification.Builder) {
        manager.notify(id, notification.build())
    }

    companion object {
        /**
         * MyFirebaseMessagingService also uses this id for its builder and for the channel it
         * creates itself.
         */
        val PRIMARY_CHANNEL = "Saathi"
        val SECONDARY_CHANNEL = "Carvaan Saathi"
    }
}
