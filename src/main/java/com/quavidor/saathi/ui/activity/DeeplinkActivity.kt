/*
 * Reads string extras from the launch intent into fields, then starts HomeActivity with action
 * ACCESS_FULL. If a notification message was supplied, it then acts on the link kind: EXTERNAL
 * opens url in a viewer, and INTERNAL saves url to preferences when Factory.user is set. Control
 * runs onCreate to readBundle, then showHome, then showNotification, and the fields carry the data
 * between these steps.
 */
package com.quavidor.saathi.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.quavidor.saathi.SaathiApplication
import com.quavidor.saathi.utility.Factory

class DeeplinkActivity : Activity() {

    /**
     * Extras missing from the intent leave these fields empty; from, web_url-driven logic and
     * notificationID are not filled from the intent here.
     */
    var url: String = ""
            var web_url: String = ""
            var from: String = ""
            var content_id: String = ""
            var content_type: String = ""
            var deeplink_key: String = ""
            var notification_title: String = ""
            var notification_message: String = ""
            var notification_image: String = ""
            var notificationID: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        readBundle(intent)
    }

    private fun readBundle(myIntent: Intent?) {
        if (myIntent != null) {
            if (myIntent.getStringExtra("url") != null) url = myIntent.getStringExtra("url")!!
            if (myIntent.getStringExtra("web_url") != null) web_url = myIntent.getStringExtra("web_url")!!
            if (myIntent.getStringExtra("content_id") != null) content_id = myIntent.getStringExtra("content_id")!!
            if (myIntent.getStringExtra("content_type") != null) content_type =
                myIntent.getStringExtra("content_type")!!
            if (myIntent.hasExtra("deep_link_type")) deeplink_key = myIntent.getStringExtra("deep_link_type")!!
            if (myIntent.getStringExtra("title") != null) notification_title = myIntent.getStringExtra("title")!!
            if (myIntent.getStringExtra("message") != null) notification_message = myIntent.getStringExtra("message")!!
            if (myIntent.getStringExtra("image") != null) notification_image = myIntent.getStringExtra("image")!!
        }

        // Runs even when the intent is null, so HomeActivity is started on every launch.
        showHome("ACCESS_FULL")
    }

    private fun showHome(action: String) {

        val intent = Intent(this, HomeActivity::class.java)
        intent.action = action
        startActivity(intent)

        // A notification with no message text is ignored here even when url and deeplink_key are
        // set.
        showNotification()

    }


    private fun showNotification() {
        if (notification_message.length > 0) {
            doOpenNotification(content_type, url, notificationID, 0)
        }
    }

    fun doOpenNotification(type: String, id: String, notificationId: Int, isRead: Int) {

        // Key matching ignores case, so "external" also opens the url; any other key, or an empty
        // url, does nothing.
        if (deeplink_key.equals("EXTERNAL", ignoreCase = true) && url.length > 0) {
            // Clearing the key stops a repeat call from opening the same link again.
            deeplink_key = ""

            val myWebLink = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(myWebLink)
        } else if (deeplink_key.equals("INTERNAL", ignoreCase = true) && url.length > 0) {

            // With no user, the internal link is dropped rather than stored.
            if (Factory.user != null) {

                // Remember the internal link so it can be opened once the home screen is up
                SaathiApplication.getInstance()?.prefs?.internalNotification = url
            }

        }

    }
}
