/*
 * Tests APIClient calls against the local SaathiWebService: the JSON body each action posts, the
 * headers sent on these calls, which thread callbacks run on, and how HTTP errors and network
 * failures are reported. call waits until one of a Got's callbacks has fired, and sent picks the
 * latest recorded request for an action. Each test therefore makes its calls first and inspects
 * the recorded requests afterwards.
 */
package com.quavidor.saathi.io

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quavidor.saathi.idleUntil
import com.quavidor.saathi.model.LogoutResultResponse
import com.quavidor.saathi.model.UserDetails
import com.quavidor.saathi.startApp
import com.quavidor.saathi.utility.Factory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.Response
import webservice.SaathiWebService
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class APIClientTest {
    /**
     * Records the result of one call; onMain says whether the last callback to fire ran on the
     * main thread.
     */
    private class Got : APIClient.RetrofitCallbackListener {
        var res: Response<Any>? = null
        var failed = false
        var onMain = false
        override fun onSuccessResponseListener(response: Response<Any>) { res = response; onMain = Looper.myLooper() == Looper.getMainLooper() }
        override fun onFailureResponseListener() { failed = true; onMain = Looper.myLooper() == Looper.getMainLooper() }
    }

    /**
     * Waits until the call has answered either way; a call that never answers times out inside
     * idleUntil.
     */
    private fun call(f: (Got) -> Unit) = Got().also { f(it); idleUntil { it.res != null || it.failed } }

    /**
     * last throws when no request with that action was sent.
     */
    private fun sent(a: String) = SaathiWebService.requests.last { it.action == a }

    /**
     * Expected bodies write HW where the device's hardware id goes.
     */
    private fun json(s: String) = JsonParser.parseString(s.replace("HW", Factory.hardwareId()))

    @Test
    fun callsPostJsonWithHeadersAndAnswerParsedOnMainThread() {
        val app = startApp()
        val login = call { APIClient.callLoginAPI(it, "login", "tok", "uid1", "saathi", "ref", "hi") }
        val user = (login.res!!.body() as UserDetails).response.content.user
        assertTrue(login.onMain && user.web_url.isNotEmpty())
        // The access token must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "access_token" in it.msg })
        // Storing the user makes the status call send its USER_ID header; the earlier login sends
        // none.
        app.prefs.userDetail = Gson().toJson(user)
        val status = call { APIClient.callGetStatus(it) }
        assertTrue(status.onMain)
        assertEquals(user, (status.res!!.body() as UserDetails).response.content.user)
        val l = sent("login")
        val s = sent("saathi_status")
        // The language "hi" is sent as HINDI.
        assertEquals(json("""{"action":"login","hardware_id":"HW","access_token":"tok","referrer":"ref","language":"HINDI","social_id":"uid1","user_type":"saathi"}"""), l.json)
        assertEquals(json("""{"action":"saathi_status","hardware_id":"HW"}"""), s.json)
        for (r in listOf(l, s)) {
            assertEquals("ANDROID", r.header("DEVICE_TYPE"))
            assertEquals(Factory.encode(Factory.hardwareId()), r.header("DEVICE_ID"))
            assertEquals("Basic " + Factory.encode("saathi:" + Factory.APIKey), r.header("authorization"))
            assertEquals(Factory.APIKey, r.header("api-key"))
        }
        assertNull(l.header("USER_ID"))
        assertEquals(user.user_id.toString(), s.header("USER_ID"))
    }

    @Test
    fun loginLanguageAndSocialIdRulesLogoutSessionAndFcmBody() {
        val app = startApp()
        // With an empty social id and language, the id is left out of the body and the language is
        // sent as ENGLISH.
        val user = (call { APIClient.callLoginAPI(it, "login", "tok", "", "saathi", "", "") }.res!!.body() as UserDetails).response.content.user
        app.prefs.userDetail = Gson().toJson(user)
        val out = call { APIClient.callLogOut(user.session_id, it) }.res!!.body() as LogoutResultResponse
        assertEquals(user.session_id, out.response.content.session_id)
        call { APIClient.doUpdateFCM("fcm1", it) }
        assertEquals(json("""{"action":"login","hardware_id":"HW","access_token":"tok","referrer":"","language":"ENGLISH","user_type":"saathi"}"""), sent("login").json)
        assertEquals(user.session_id, sent("logout").header("SESSION_ID"))
        assertEquals(json("""{"action":"fcm","hardware_id":"HW","fcm":"fcm1"}"""), sent("fcm").json)
    }

    @Test
    fun httpErrorGivesUnsuccessfulResponseAndNetworkFailureCallsFailure() {
        startApp()
        // No user is stored, so status answers 401; an HTTP error still reaches the success
        // listener, as an unsuccessful response.
        val res = call { APIClient.callGetStatus(it) }.res!!
        assertFalse(res.isSuccessful)
        assertEquals(401, res.code())
        val port = URI(SaathiWebService.baseUrl).port
        SaathiWebService.stop()
        try {
            val down = call { APIClient.doGetConfig(it) }
            // With nothing listening, only the failure listener fires, and it too runs on the main
            // thread.
            assertTrue(down.failed && down.onMain && down.res == null)
        } finally {
            // The same port as before keeps the base URL the app uses valid for later tests.
            SaathiWebService.start(port)
        }
    }
}
