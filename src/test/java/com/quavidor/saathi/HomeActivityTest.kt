/*
 * Robolectric tests of HomeActivity's WebView screen for a stored user: the page load, the
 * analytics bridge, interception of tel, mailto and scan links, file upload from a camera or
 * picker, downloads, logout by page or broadcast, token updates, back handling and permissions.
 * Calls to the web service reach SaathiWebService, whose recorded requests the tests read through
 * sent. Each test sets app from startApp() before building an activity.
 */
package com.quavidor.saathi

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.*
import android.content.*
import android.hardware.Camera
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.util.Pair
import android.webkit.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.*
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quavidor.saathi.model.*
import com.quavidor.saathi.ui.activity.*
import com.quavidor.saathi.ui.barcodescanner.BarcodeCaptureActivity
import com.quavidor.saathi.utility.AnalyticsWebInterface
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import webservice.SaathiWebService

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val url = "https://s.in/a?u=1"
    private lateinit var app: SaathiApplication

    /**
     * Builds a User from positional fields; web is the url the page loads, as loadsStoredUsersPage
     * checks, and session the id a logout request sends.
     */
    private fun user(web: String = url, session: String = "s1") = User("d", 7, session, "en", "", "", web, "")
    /**
     * Stores the user as JSON before building so the activity finds it when set up; with null the
     * user stored earlier is kept.
     */
    private fun home(u: User? = null): HomeActivity {
        u?.let { app.prefs.userDetail = Gson().toJson(it) }
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }
    private fun HomeActivity.web() = shadowOf(mWebview)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    /**
     * A dynamic proxy answers getUrl with the given uri and every other WebResourceRequest method
     * with null.
     */
    private fun req(u: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(u) else null } as WebResourceRequest
    /**
     * Takes the first argument of a call such as saathi.putScanValue("A \"1\"") by parsing what
     * lies inside the parentheses as a JSON array, which also undoes the escaping.
     */
    private fun jsArg(js: String?, fn: String) = JSONArray("[" + js!!.removePrefix("saathi.$fn(").removeSuffix(")") + "]").getString(0)
    private fun sent(a: String) = SaathiWebService.requests.filter { it.action == a }
    private fun bcast(a: String) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(a))
    // its singleton outlives each test's app
    private fun newLbm() = LocalBroadcastManager::class.java.getDeclaredField("mInstance").run { isAccessible = true; set(null, null) }
    private val signedIn get() = FirebaseAuth.getInstance().currentUser != null
    private fun splash(a: Activity) = assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

    /**
     * Verifies a fixed number through PhoneAuthProvider and signs in with the code lastSentCode
     * gives for it, so logout tests start with a Firebase user.
     */
    private fun signIn(a: Activity) {
        var id: String? = null
        val phone = "+9111"
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 0, TimeUnit.SECONDS, a, object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(c: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) {}
            override fun onCodeSent(v: String, t: PhoneAuthProvider.ForceResendingToken) { id = v }
        })
        idleUntil { id != null }
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id!!, PhoneAuthProvider.lastSentCode(phone)!!))
    }

    @Test
    fun loadsStoredUsersPage() {
        app = startApp()
        val a = home(user())
        val w = a.web()
        assertEquals(url, w.lastLoadedUrl)
        assertTrue(a.mWebview.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.mWebview.settings.mixedContentMode)
        assertTrue(w.getJavascriptInterface("AnalyticsWebInterface") is AnalyticsWebInterface)
    }

    @Test
    fun pageEventsReachAnalytics() {
        app = startApp()
        val js = home(user()).web().getJavascriptInterface("AnalyticsWebInterface") as AnalyticsWebInterface
        // {"q":2} arrives as an Int, so getInt reads 2.
        js.logEvent("buy", """{"i":"r","q":2}""")
        js.setUserProperty("tier", "gold")
        val fa = FirebaseAnalytics.getInstance(app)
        fa.events.last().run { assertEquals("buy r 2", "$name ${params!!.getString("i")} ${params!!.getInt("q")}") }
        assertEquals("gold", fa.userProperties["tier"])
    }

    @Test
    fun changedTokenIsSentToServer() {
        app = startApp()
        // Reset so this test's application gets a fresh LocalBroadcastManager holding its
        // receiver.
        newLbm()
        val u = login().apply { fcm_id = "t1" }
        // Token and the user's fcm_id agree at first, so nothing is sent until the token becomes
        // t2 and ACTION_TOKEN_CHANGE is broadcast; that request carries t2 and the user id header.
        app.prefs.fcmToken = "t1"
        home(u)
        app.prefs.fcmToken = "t2"
        bcast("ACTION_TOKEN_CHANGE")
        idleUntil { sent("fcm").isNotEmpty() }
        sent("fcm")[0].let { assertEquals("t2", it.json!!.get("fcm").asString); assertEquals("${u.user_id}", it.header("USER_ID")) }
        // A fresh HomeActivity sends another fcm request on its own start.
        home()
        idleUntil { sent("fcm").size == 2 }
    }

    @Test
    fun telMailAndScanLinksLeaveThePage() {
        app = startApp()
        val a = home(user())
        fun go(u: String) = a.web().webViewClient.shouldOverrideUrlLoading(a.mWebview, req(u))
        // tel and mailto links are consumed (true) by starting ACTION_DIAL or ACTION_SENDTO with
        // the link as data.
        for ((link, action) in listOf("tel:12345" to Intent.ACTION_DIAL, "mailto:a@b.in" to Intent.ACTION_SENDTO)) {
            assertTrue(go(link))
            shadowOf(a).nextStartedActivity.let { assertEquals(action, it.action); assertEquals(link, it.dataString) }
        }
        // scan: starts the scanner for a result, while an ordinary https link returns false,
        // leaving the WebView to load it and the activity loading nothing itself.
        assertTrue(go("scan:code"))
        assertEquals(BarcodeCaptureActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        val o = "https://s.in/o"
        assertFalse(go(o))
        assertEquals(url, a.web().lastLoadedUrl)
    }

    @Test
    fun scannedCodeReachesPage() {
        app = startApp()
        val a = home(user())
        a.web().webViewClient.shouldOverrideUrlLoading(a.mWebview, req("scan:"))
        val st = shadowOf(a).nextStartedActivityForResult
        // Setting up the scanner opens the shadow camera; its private mCamera is read to learn the
        // preview size.
        val sc = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, st.intent).setup().get()
        val cam = BarcodeCaptureActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(sc) as Camera
        val (w, h) = cam.parameters.previewSize.let { it.width to it.height }
        val m = QRCodeWriter().encode("A \"1\"", BarcodeFormat.QR_CODE, w, h)
        // Builds an NV21 frame of w*h*3/2 bytes, e.g. 460800 for 640x480: luminance 0 for dark QR
        // modules and -1 (0xFF) for light, followed by the chroma bytes at -128 (0x80).
        shadowOf(cam).invokePreviewCallback(ByteArray(w * h * 3 / 2) { if (it >= w * h) -128 else if (m[it % w, it / w]) 0 else -1 })
        // Hands the scanner's result back to HomeActivity, which evaluates saathi.putScanValue
        // with the decoded text, quotes included.
        shadowOf(sc).let { shadowOf(a).receiveResult(st.intent, it.resultCode, it.resultIntent) }
        assertEquals("A \"1\"", jsArg(a.web().lastEvaluatedJavascript, "putScanValue"))
    }

    @Test
    fun fileChooserAnswersCompressedPhoto() {
        app = startApp()
        val cam = ComponentName("cam", "cam.Camera")
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the chooser includes a capture
        // intent.
        shadowOf(app.packageManager).run { addActivityIfNotPresent(cam); addIntentFilterForActivity(cam, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        val pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // as on a device, the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(pics.parentFile!!.toPath())
        val a = home(user())
        // Two rounds: a picked file returned as the result's data, then a photo written to
        // mCameraPhotoPath with no data in the result.
        for (taken in listOf(false, true)) {
            var got: Array<Uri>? = null
            a.web().webChromeClient.onShowFileChooser(a.mWebview, ValueCallback { got = it }, null)
            val ch = shadowOf(a).nextStartedActivityForResult.intent
            val cap = ch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
            assertEquals("content", cap.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
            val img = if (taken) File(Uri.parse(a.mCameraPhotoPath).path!!) else File(app.cacheDir, "p.png")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", img)
            // the camera answers with an intent that holds no data uri
            shadowOf(a).receiveResult(ch, Activity.RESULT_OK, if (taken) Intent() else Intent().setData(Uri.fromFile(img)))
            idleUntil { got != null }
            // Either way the callback gets a file starting with FF D8, the JPEG start marker, so
            // the image was re-encoded as JPEG.
            assertEquals(listOf(0xFF, 0xD8), File(got!![0].path!!).readBytes().take(2).map { it.toInt() and 0xFF })
        }
    }

    @Test
    fun logoutByPageEndsSession() {
        app = startApp()
        val u = login()
        // Hindi is stored so the test can see logout reset the language to en.
        app.prefs.language = "hi"
        val a = home(u)
        signIn(a)
        // A page url with action=logout sends a logout request with the user's session id, signs
        // out of Firebase, clears the user, resets the language and opens the splash.
        a.web().webViewClient.onPageStarted(a.mWebview, "$url&action=logout", null)
        idleUntil { a.isFinishing }
        assertEquals(u.session_id, sent("logout").single().header("SESSION_ID"))
        assertFalse(signedIn)
        assertEquals("", app.prefs.userDetail)
        assertEquals("en", app.prefs.language)
        splash(a)
    }

    @Test
    fun logoutBroadcastSignsOut() {
        app = startApp()
        newLbm()
        val a = home(user())
        signIn(a)
        // A broadcast logout clears the session locally and sends no logout request.
        bcast("ACTION_DO_LOGOUT")
        idleUntil { a.isFinishing }
        assertFalse(signedIn)
        assertEquals("", app.prefs.userDetail)
        splash(a)
        assertTrue(sent("logout").isEmpty())
    }

    @Test
    fun internalNotificationRedirectsPageOnce() {
        app = startApp()
        val n = "https://s.in/n/1"
        app.prefs.internalNotification = n
        val a = home(user())
        // Nothing is evaluated before a page finishes loading.
        assertNull(a.web().lastEvaluatedJavascript)
        // Each finished load evaluates saathi.getRedirect with n after a short delay, even after
        // n/2 is stored; the first load also clears the preference.
        for (i in 1..2) {
            a.web().webViewClient.onPageFinished(a.mWebview, url)
            idle(100)
            assertEquals(n, jsArg(a.web().lastEvaluatedJavascript, "getRedirect"))
            if (i == 1) assertEquals("", app.prefs.internalNotification)
            app.prefs.internalNotification = "https://s.in/n/2"
        }
    }

    @Test
    fun downloadIsEnqueuedWithCookies() {
        app = startApp()
        val f = "https://s.in/f?id=3"
        CookieManager.getInstance().setCookie(f, "k=v")
        // The request carries the cookie set for that url and the user agent, takes its title from
        // the Content-Disposition filename, and a toast confirms it.
        home(user()).web().downloadListener.onDownloadStart(f, "UA/1", "attachment; filename=\"bill.pdf\"", "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val r = shadowOf(dm.getRequest(0))
        assertTrue(r.requestHeaders.containsAll(listOf(Pair("cookie", "k=v"), Pair("User-Agent", "UA/1"))))
        assertEquals("bill.pdf", r.title)
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackThenExitsOnSecondPress() {
        app = startApp()
        val a = home(user())
        // Back first steps back in the WebView; when it cannot, a press only warns and a second
        // press soon after finishes, but after 2100 ms a press counts as a first press again.
        a.web().setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, a.web().goBackInvocations)
        a.web().setCanGoBack(false)
        a.onBackPressed()
        assertEquals("Please click 'BACK' again to exit", ShadowToast.getTextOfLatestToast())
        idle(2100)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun requestsStorageAndCameraPermissions() {
        app = startApp()
        // Storage and camera are requested on start, and not again once granted.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA), shadowOf(home(user())).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        assertNull(shadowOf(home()).lastRequestedPermission)
    }

    @Test
    fun errorPaths() {
        app = startApp()
        // An empty web url shows an error toast instead of loading a page.
        home(user(web = ""))
        assertEquals("Oops, unable to load components", ShadowToast.getTextOfLatestToast())
        val a = home(user(session = "x"))
        // Starts non-null so the assertion shows the callback got null when the chooser was
        // cancelled.
        var got: Array<Uri>? = arrayOf()
        a.web().webChromeClient.onShowFileChooser(a.mWebview, ValueCallback { got = it }, null)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got)
        signIn(a)
        // With session x the logout request does not succeed: one request is sent, the progress
        // dialog goes away, and the user stays signed in, stored and on this screen.
        a.web().webViewClient.onPageStarted(a.mWebview, "$url&action=logout", null)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(1, sent("logout").size)
        assertTrue(signedIn)
        assertNotEquals("", app.prefs.userDetail)
        assertFalse(a.isFinishing)
    }
}
