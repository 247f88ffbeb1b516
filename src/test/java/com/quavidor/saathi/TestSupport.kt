package com.quavidor.saathi

import android.os.Looper
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth
import com.quavidor.saathi.io.APIClient
import com.quavidor.saathi.model.User
import com.quavidor.saathi.model.UserDetails
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import webservice.SaathiWebService

/**
 * What the host does before the app runs (Facebook's init provider, which Robolectric does not
 * start), the web-service stand-in on loopback with the API setting pointed at it, and a signed-out
 * start.
 */
fun startApp(): SaathiApplication {
    // The server must be up, with the app pointed at it, before anything calls the API. Clearing
    // drops requests recorded by earlier tests.
    SaathiWebService.startAndPoint()
    SaathiWebService.clear()
    val app = RuntimeEnvironment.getApplication() as SaathiApplication
    FacebookSdk.sdkInitialize(app)
    // Signing out keeps a user from an earlier test from carrying over.
    FirebaseAuth.getInstance().signOut()
    return app
}

/**
 * Runs the main looper until [done] holds; API calls answer on their own threads first.
 */
fun idleUntil(done: () -> Boolean) {
    // Gives up after ten seconds. The 20 ms sleep between rounds gives other threads time to
    // answer.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * A user the web-service stand-in knows, through the app's own login call.
 */
fun login(): User {
    var u: User? = null
    APIClient.callLoginAPI(object : APIClient.RetrofitCallbackListener {
        override fun onSuccessResponseListener(response: Response<Any>) { u = (response.body() as UserDetails).response.content.user }
        override fun onFailureResponseListener() {}
    }, "login", "tok", "uid", "saathi", "", "en")
    idleUntil { u != null }
    return u!!
}
