/*
 * Robolectric tests for the app's entry flows: referrer storage from AppsFlyer and the Play
 * install-referrer service, language switching, splash and deeplink routing of notification
 * extras, and the Firebase messaging service's notifications and token handling. Each test gets
 * the application from startApp() and checks results through the stored preferences, the started
 * intents and the shadow NotificationManager. Where a result appears only after background work,
 * the test waits with idleUntil.
 */
package com.quavidor.saathi

import android.app.Notification
import android.app.NotificationManager
import android.content.*
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.quavidor.saathi.io.MyFirebaseMessagingService
import com.quavidor.saathi.io.NotificationHelper
import com.quavidor.saathi.model.User
import com.quavidor.saathi.ui.activity.*
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AppSplashPushTest {
    /**
     * The AppsFlyer singleton keeps the listener in a private field, so its class chain is scanned
     * by reflection for the first field holding an AppsFlyerConversionListener; finding none fails
     * the test.
     */
    private fun afListener(): AppsFlyerConversionListener {
        val lib = AppsFlyerLib.getInstance()
        var c: Class<*>? = lib.javaClass
        while (c != null) {
            for (f in c.declaredFields) {
                f.isAccessible = true
                (f.get(lib) as? AppsFlyerConversionListener)?.let { return it }
            }
            c = c.superclass
        }
        error("no listener")
    }

    private fun nm(app: Context) = app.getSystemService(NotificationManager::class.java)

    private fun launch(cls: Class<out android.app.Activity>, type: String? = null, url: String? = "https://x.example/$type") = Robolectric.buildActivity(cls,
        Intent(RuntimeEnvironment.getApplication(), cls).apply { if (type != null) putExtra("message", "m").putExtra("url", url).putExtra("deep_link_type", type) }).setup().get()

    @Test
    fun conversionDataStoresReferrer() {
        val app = startApp()
        val l = afListener()
        // For an organic install only utm_medium is filled, from af_status, and the other keys
        // stay empty even though utm_source was sent.
        l.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "organic", "utm_source" to "x"))
        assertEquals("utm_source=&utm_campaign=&utm_medium=organic&utm_srgm_campaign=", app.prefs.referrerDetails)
        // Non-organic data copies the utm values, and a key whose value is empty, here
        // utm_campaign, is left out of the stored query string.
        l.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Non-organic", "utm_source" to "fb",
            "utm_campaign" to "", "utm_medium" to "cpc", "utm_srgm_campaign" to "s1"))
        assertEquals("utm_source=fb&utm_medium=cpc&utm_srgm_campaign=s1", app.prefs.referrerDetails)
        // An af_status that is neither organic nor non-organic leaves the stored referrer as it
        // was.
        l.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "other"))
        assertEquals("utm_source=fb&utm_medium=cpc&utm_srgm_campaign=s1", app.prefs.referrerDetails)
    }

    @Test
    fun languageStoredAndReapplied() {
        val app = startApp()
        assertEquals("Log in", app.getString(R.string.str_log_in))
        // changeLanguage stores the code and switches the resources at once.
        app.changeLanguage("hi")
        assertEquals("hi", app.prefs.language)
        assertEquals("लॉग इन", app.getString(R.string.str_log_in))
        RuntimeEnvironment.setQualifiers("en")
        assertEquals("Log in", app.getString(R.string.str_log_in))
        // After the test forces English qualifiers, a configuration change makes the app reapply
        // the stored Hindi.
        app.onConfigurationChanged(app.resources.configuration)
        assertEquals("लॉग इन", app.getString(R.string.str_log_in))
    }

    @Test
    fun offlineAlertOkClosesSplash() {
        val app = startApp()
        // With no active network the splash shows the no-internet alert, and its positive button
        // finishes the splash.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = launch(SplashActivity::class.java)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.dialog_message_no_internet), shadowOf(d).message)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun installReferrerFromPlayService() {
        val app = startApp()
        // Installs a Play Store package exposing the referrer service and binds that component to
        // a stub returning utm_source=play, so the install-referrer client can connect under
        // Robolectric.
        val cn = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = cn.packageName; versionCode = 90000000
            services = arrayOf(ServiceInfo().apply { packageName = cn.packageName; name = cn.className })
        })
        shadowOf(app).setComponentNameAndServiceForBindService(cn, object : IGetInstallReferrerService.Stub() {
            override fun c(b: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=play")
                putLong("referrer_click_timestamp_seconds", 1); putLong("install_begin_timestamp_seconds", 2) }
        })
        val splash = launch(SplashActivity::class.java)
        // The splash marks checkedInstallReferrer in its own preferences once the referrer is
        // handled, which is when the stored value can be compared.
        idleUntil { splash.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false) }
        assertEquals("utm_source=play", app.prefs.referrerDetails)
    }

    @Test
    fun splashNotificationExtras() {
        val app = startApp()
        // Without a stored user, an EXTERNAL link opens its url with ACTION_VIEW and then the
        // phone login screen, once the config has loaded and the two-second splash delay has run.
        var s = shadowOf(launch(SplashActivity::class.java, "EXTERNAL"))
        idleUntil { app.prefs.config.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        s.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://x.example/EXTERNAL", it.dataString) }
        assertEquals(PhoneActivity::class.java.name, s.nextStartedActivity.component!!.className)
        // With a stored user, INTERNAL keeps the url in internalNotification and opens the web
        // screen with action ACCESS_WEB.
        app.prefs.userDetail = Gson().toJson(login())
        s = shadowOf(launch(SplashActivity::class.java, "INTERNAL"))
        idleUntil { s.peekNextStartedActivity() != null }
        assertEquals("ACCESS_WEB", s.nextStartedActivity.action)
        assertEquals("https://x.example/INTERNAL", app.prefs.internalNotification)
        // With checkActivities on, starting an intent no activity resolves throws; an EXTERNAL
        // message without a url still ends on ACCESS_WEB.
        shadowOf(app).checkActivities(true)
        val ext = launch(SplashActivity::class.java, "EXTERNAL", null)
        idleUntil { ext.isFinishing }
        assertEquals("ACCESS_WEB", shadowOf(ext).nextStartedActivity.action)
    }

    @Test
    fun deeplinkOpensHomeAndHandlesExtras() {
        val app = startApp()
        // Without a stored user the deeplink still opens HomeActivity with ACCESS_FULL, but the
        // INTERNAL url is not kept.
        val home = shadowOf(launch(DeeplinkActivity::class.java, "INTERNAL")).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("ACCESS_FULL", home.action)
        assertEquals("", app.prefs.internalNotification)
        // Once a user is stored, INTERNAL keeps the url, EXTERNAL opens it with ACTION_VIEW, and
        // EXTERNAL without a url opens HomeActivity instead.
        app.prefs.userDetail = Gson().toJson(User("d", 1, "s", "en", phone = "1"))
        launch(DeeplinkActivity::class.java, "INTERNAL")
        assertEquals("https://x.example/INTERNAL", app.prefs.internalNotification)
        val s = shadowOf(launch(DeeplinkActivity::class.java, "EXTERNAL"))
        assertEquals("https://x.example/EXTERNAL", s.nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        val e = shadowOf(launch(DeeplinkActivity::class.java, "EXTERNAL", null))
        assertEquals(HomeActivity::class.java.name, e.nextStartedActivity.component!!.className)
    }

    @Test
    fun dataMessagePostsNotificationAndBigPicture() {
        val app = startApp()
        val sn = shadowOf(nm(app))
        val svc = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A data message posts one notification on the "Saathi" channel whose tap intent targets
        // DeeplinkActivity, with body carried as the message extra.
        svc.onMessageReceived(RemoteMessage(mapOf("title" to "T", "body" to "B", "url" to "u1", "deep_link_type" to "EXTERNAL")))
        val n = sn.allNotifications.single()
        assertEquals("Saathi", n.channelId)
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals(DeeplinkActivity::class.java.name, i.component!!.className)
        assertEquals(listOf("T", "B", "u1", "EXTERNAL"), listOf("title", "message", "url", "deep_link_type").map { i.getStringExtra(it) })
        // A 4x3 PNG is served from a loopback HTTP server so the icon url can be downloaded as the
        // big picture.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/i.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
        srv.start()
        try {
            svc.onMessageReceived(RemoteMessage(mapOf("title" to "P", "body" to "B", "url" to "u2", "icon" to "http://127.0.0.1:${srv.address.port}/i.png")))
            // a notification-only message while the picture downloads
            svc.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("Q", "B")))
            // Three notifications in all: the first data message, the picture one and the
            // notification-only one; the picture one appears after its download, so the test waits
            // for the count.
            idleUntil { sn.allNotifications.size == 3 }
        } finally { srv.stop(0) }
        val p = sn.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "P" }
        val pic = p.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
        assertEquals(4 to 3, pic.width to pic.height)
        assertEquals("u2", shadowOf(p.contentIntent).savedIntent.getStringExtra("url"))
        val q = sn.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Q" }
        // A notification-only message carries no url extra on its tap intent.
        assertNull(shadowOf(q.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun notificationOnlyMessageNeedsBody() {
        val app = startApp()
        val svc = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A notification payload with a title but no body posts nothing; adding a body posts one.
        svc.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("T")))
        assertEquals(0, shadowOf(nm(app)).size())
        svc.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("T", "B")))
        assertEquals(1, shadowOf(nm(app)).size())
    }

    @Test
    fun newTokenStoredAndBroadcast() {
        val app = startApp()
        var got = false
        // onNewToken stores the token and sends ACTION_TOKEN_CHANGE through the application's
        // local broadcast manager.
        app.localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got = true }
        }, IntentFilter("ACTION_TOKEN_CHANGE"))
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("tok1")
        idleUntil { got }
        assertEquals("tok1", app.prefs.fcmToken)
    }

    @Test
    fun helperRegistersChannelsAndPosts() {
        val app = startApp()
        val h = NotificationHelper(app)
        // Constructing the helper registers exactly the primary and secondary channels; notify
        // posts under the given id.
        assertEquals(setOf(NotificationHelper.PRIMARY_CHANNEL, NotificationHelper.SECONDARY_CHANNEL), nm(app).notificationChannels.map { it.id }.toSet())
        h.notify(7, Notification.Builder(app, NotificationHelper.SECONDARY_CHANNEL).setContentTitle("T").setSmallIcon(R.drawable.ic_notification_icon))
        assertEquals("T", shadowOf(nm(app)).getNotification(7).extras.getString(Notification.EXTRA_TITLE))
    }
}
