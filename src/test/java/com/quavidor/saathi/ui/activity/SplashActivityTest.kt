/*
 * Tests SplashActivity's start-up decisions against the local SaathiWebService. It checks that the
 * fetched config is stored, that PhoneActivity opens after the splash delay when no user is
 * stored, that a stored user is refreshed before Home opens, that an ended session leads to
 * sign-out, and that HTTP or network errors show the no-internet alert. next and alert poll the
 * main looper until the activity has started something, or until a dialog with the wanted title is
 * showing, because the splash's API calls answer on other threads.
 */
package com.quavidor.saathi.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.FirebaseException
import com.google.firebase.auth.*
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quavidor.saathi.R
import com.quavidor.saathi.idleUntil
import com.quavidor.saathi.login
import com.quavidor.saathi.io.APIClient
import com.quavidor.saathi.model.User
import com.quavidor.saathi.startApp
import com.quavidor.saathi.utility.Constants
import com.quavidor.saathi.utility.Factory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Response
import webservice.SaathiWebService
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun next(s: SplashActivity): Intent {
        var i: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept inside the poll
        // instead of being read again afterwards.
        idleUntil { shadowOf(s).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    private fun alert(title: Int): AlertDialog {
        val t = RuntimeEnvironment.getApplication().getString(title)
        // Matching on the title keeps an older or different dialog from counting.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == t } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun configIsStored() {
        val app = startApp()
        launch()
        idleUntil { app.prefs.config.isNotEmpty() }
        // Read relative to the working directory; the stored config holds the file's config object
        // under response.content.
        val sent = JsonParser.parseString(File("stubs/webservice/config.json").readText()).asJsonObject["config"]
        assertEquals(sent, JsonParser.parseString(app.prefs.config).asJsonObject["response"].asJsonObject["content"])
    }

    @Test
    fun noUserOpensLoginAfterSplashTimeOut() {
        startApp()
        val s = launch()
        // A hidden progress bar marks the end of the config call.
        idleUntil { s.progressBar.visibility == View.GONE }
        // The looper clock moves only through idleFor here, so one millisecond short of
        // SPLASH_TIME_OUT must start nothing, and the last millisecond must open PhoneActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_TIME_OUT - 1))
        assertNull(shadowOf(s).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(PhoneActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        assertTrue(s.isFinishing)
    }

    @Test
    fun storedUserIsRefreshedAndHomeOpened() {
        val app = startApp()
        val u = login()
        // The stored copy has a stale web_url; Factory.user ending up equal to the server's user
        // shows that the splash replaced it.
        app.prefs.userDetail = Gson().toJson(u.copy(web_url = "old"))
        val i = next(launch())
        assertEquals(HomeActivity::class.java.name, i.component!!.className)
        assertEquals("ACCESS_WEB", i.action)
        assertEquals(u, Factory.user)
    }

    @Test
    fun endedSessionSignsOutAndOpensLoginAfterAlert() {
        val app = startApp()
        val u = login()
        var id = ""
        // A Firebase phone sign-in, hosted by a SplashActivity that is built but not set up, so
        // that a Firebase user exists when the splash starts.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+911234567890", 0, TimeUnit.SECONDS, Robolectric.buildActivity(SplashActivity::class.java).get(), object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(c: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) {}
            override fun onCodeSent(v: String, t: PhoneAuthProvider.ForceResendingToken) { id = v }
        })
        idleUntil { id != "" }
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, PhoneAuthProvider.lastSentCode("+911234567890")!!))
        app.prefs.userDetail = Gson().toJson(u)
        var done = false
        // Ends the stored user's session on the server while the Firebase user stays signed in.
        APIClient.callLogOut(u.session_id, object : APIClient.RetrofitCallbackListener {
            override fun onSuccessResponseListener(response: Response<Any>) { done = true }
            override fun onFailureResponseListener() {}
        })
        idleUntil { done }
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        val s = launch()
        // The splash reports the ended session with the login-failure alert; confirming it signs
        // Firebase out and then opens PhoneActivity.
        alert(R.string.login_fail_title).getButton(BUTTON_POSITIVE).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(PhoneActivity::class.java.name, next(s).component!!.className)
    }

    @Test
    fun httpErrorOrNetworkFailureShowsNoInternet() {
        val app = startApp()
        // A stored user with id 99, which the service rejects, so the status call ends in an HTTP
        // error.
        app.prefs.userDetail = Gson().toJson(User("", 99, "x", "", phone = ""))
        launch()
        alert(R.string.dialog_title_no_internet).dismiss()
        val port = URI(SaathiWebService.baseUrl).port
        SaathiWebService.stop()
        try {
            // The second launch meets a stopped service, a network failure, and must show the same
            // alert.
            launch()
            alert(R.string.dialog_title_no_internet)
        } finally {
            SaathiWebService.start(port)
        }
    }
}
