/*
 * Robolectric tests that drive PhoneActivity through its number-entry page and its OTP page. They
 * cover the language switch, when Continue is enabled and its errors, code sending with countdown
 * and resend, OTP focus and SMS autofill, Firebase sign-in followed by the app's login call, error
 * dialogs, and the hint and country pickers. Each test calls startApp, which signs Firebase out
 * and points the API at the local SaathiWebService, and then launches a fresh activity.
 * Interactions go through click, which idles the main looper so that posted work has run before
 * any assertion, while network answers are awaited with idleUntil.
 */
package com.quavidor.saathi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.quavidor.saathi.ui.activity.HomeActivity
import com.quavidor.saathi.ui.activity.PhoneActivity
import com.quavidor.saathi.ui.activity.SmsBroadcastReceiver
import com.quavidor.saathi.utility.Factory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import webservice.SaathiWebService
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun launch() = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Idling after the click lets handlers, toasts and page switches posted by the click happen
     * before the caller asserts.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); looper.idle() }
    private fun events(a: Activity) = FirebaseAnalytics.getInstance(a).events.map { it.name }
    /**
     * The six single-digit OTP fields in entry order; verify and the SMS test index into this
     * list.
     */
    private fun otp(a: PhoneActivity) = listOf(a.editOTPCode1, a.editOTPCode2, a.editOTPCode3, a.editOTPCode4, a.editOTPCode5, a.editOTPCode6)

    /**
     * Ten digits by default, so Continue is enabled. The returned code is looked up under the
     * spinner text plus the number, e.g. "+91" + "9876543210" = "+919876543210"; the !! fails the
     * test when no code was sent to that full number.
     */
    private fun toOtpPage(a: PhoneActivity, number: String = "9876543210"): String {
        a.editPhoneNumber.setText(number)
        click(a, R.id.continue_btn)
        return PhoneAuthProvider.lastSentCode(a.mCountryListSpinner.text.toString() + number)!!
    }

    private fun verify(a: PhoneActivity, code: String) {
        // Writes one character per field, so the code needs at least six characters or substring
        // throws.
        otp(a).forEachIndexed { i, e -> e.setText(code.substring(i, i + 1)) }
        click(a, R.id.submit_btn)
    }

    @Test
    fun languageRadioRelabelsTexts() {
        val app = startApp()
        val a = launch()
        // The choice is stored in prefs and applied to the texts already shown; switching back
        // restores the English labels.
        click(a, R.id.rb_hindi)
        assertEquals("hi", app.prefs.language)
        assertEquals("अभी तक साइन अप नहीं किया?", text(a, R.id.havent_signup))
        assertEquals("आगे बढ़ें", text(a, R.id.continue_btn))
        click(a, R.id.rb_english)
        assertEquals("en", app.prefs.language)
        assertEquals("Continue", text(a, R.id.continue_btn))
    }

    @Test
    fun continueEnabledOnlyAtTenCharacters() {
        val app = startApp()
        val a = launch()
        fun violet() = (a.btnLogin.background as GradientDrawable).color!!.defaultColor == app.getColor(R.color.violet)
        // Nine, ten and eleven digits: only exactly ten characters make the button both clickable
        // and violet.
        for ((n, on) in listOf("987654321" to false, "9876543210" to true, "98765432100" to false)) {
            a.editPhoneNumber.setText(n)
            assertEquals(on, a.btnLogin.isClickable)
            assertEquals(on, violet())
        }
        // The loop ends on eleven digits, so the background has gone back to grey.
        assertEquals(app.getColor(R.color.grey), (a.btnLogin.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun continueErrors() {
        startApp()
        val a = launch()
        click(a, R.id.continue_btn)
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast())
        // Ten characters pass the length rule, but the hyphen fails the number check, so the page
        // stays on number entry with Back hidden.
        a.editPhoneNumber.setText("98765-4321")
        click(a, R.id.continue_btn)
        assertEquals("Invalid phone number.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, a.back.visibility)
        assertFalse(a.viewSwitcher.currentView.id == R.id.verify_otp_layout)
    }

    @Test
    fun codeSentOtpPageCountdownResendAndBack() {
        startApp()
        val a = launch()
        assertTrue(toOtpPage(a).matches(Regex("\\d{6}")))
        assertEquals(R.id.verify_otp_layout, a.viewSwitcher.currentView.id)
        assertEquals("OTP sent to your mobile number ending with 10", text(a, R.id.otp_mobile_number))
        // The countdown starts at 30 and may already have ticked once when read, hence either
        // value.
        assertTrue(text(a, R.id.resend_text).matches(Regex("Resend OTP in (30|29) seconds")))
        assertEquals(View.GONE, a.btnResend.visibility)
        // 31 simulated seconds outlast the 30-second countdown, after which the Resend button is
        // shown.
        looper.idleFor(Duration.ofSeconds(31))
        assertEquals(View.VISIBLE, a.btnResend.visibility)
        click(a, R.id.resend_btn)
        // One otp_sent from the first send and one from the resend.
        assertEquals(2, events(a).count { it == "otp_sent" })
        assertTrue(events(a).contains("otp_resend_button_click"))
        click(a, R.id.back_button)
        assertFalse(a.viewSwitcher.currentView.id == R.id.verify_otp_layout)
        assertEquals(View.INVISIBLE, a.back.visibility)
    }

    @Test
    fun otpFocusAndSmsRetrieverFillsFields() {
        val app = startApp()
        val a = launch()
        val code = toOtpPage(a)
        val f = otp(a)
        // A digit in the second field moves focus forward to the third; clearing it moves focus
        // back to the field before it.
        f[1].setText("5")
        assertTrue(f[2].isFocused)
        f[1].setText("")
        assertTrue(f[0].isFocused)
        fun sms(status: Int) = app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Saathi code is $code\nFA+9qCX9VSu"))
        // A TIMEOUT status must leave every field empty; only SUCCESS spreads the code from the
        // message over the six fields.
        sms(CommonStatusCodes.TIMEOUT)
        looper.idle()
        assertEquals("", f.joinToString("") { it.text })
        sms(CommonStatusCodes.SUCCESS)
        looper.idle()
        assertEquals(code, f.joinToString("") { it.text })
        // A second activity is created and destroyed; afterwards only the first activity's
        // receiver is still registered, so destroy unregisters its own receiver.
        Robolectric.buildActivity(PhoneActivity::class.java).setup().destroy()
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is SmsBroadcastReceiver })
    }

    @Test
    fun verifyLogsInAndOpensHome() {
        val app = startApp()
        // Set before launch; the login request must carry it unchanged as referrer.
        app.prefs.referrerDetails = "utm_source=fb&"
        val a = launch()
        verify(a, toOtpPage(a))
        // Sign-in and the login call complete off the main thread, and the activity finishing
        // marks the end of the flow.
        idleUntil { a.isFinishing }
        val user = FirebaseAuth.getInstance().currentUser!!
        // single also requires that exactly one login request was sent.
        val sent = SaathiWebService.requests.single { it.action == "login" }.json!!
        assertEquals(JSONObject(user.zzf()).getString("access_token"), sent.get("access_token").asString)
        assertEquals(user.uid, sent.get("social_id").asString)
        assertEquals("saathi", sent.get("user_type").asString)
        assertEquals("ENGLISH", sent.get("language").asString)
        assertEquals("utm_source=fb&", sent.get("referrer").asString)
        val stored = Factory.user!!
        assertTrue(stored.web_url.isNotEmpty())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("ACCESS_WEB", next.action)
        val fa = FirebaseAnalytics.getInstance(a)
        // Exactly one login event, whose user_id and session_id match the user the server
        // returned; the analytics user id is set to that user_id as text.
        val login = fa.events.single { it.name == "login" }.params!!
        assertEquals(stored.user_id, login.getInt("user_id"))
        assertEquals(stored.session_id, login.getString("session_id"))
        assertEquals(stored.user_id.toString(), fa.userId)
        assertTrue(events(a).containsAll(listOf("continue_button_click", "otp_sent", "otp_verified_button_click")))
    }

    @Test
    fun verifyErrors() {
        startApp()
        val a = launch()
        val code = toOtpPage(a)
        click(a, R.id.submit_btn)
        assertEquals("OTP Cant be empty", ShadowToast.getTextOfLatestToast())
        // The wrong code is the sent code plus one, wrapped to six digits: "012345" gives
        // "012346", and "999999" gives 1000000 % 1000000 = 0, padded to "000000".
        verify(a, ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast())
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        // Reads the port before stopping the service, so the correct code still passes Firebase
        // but the app's login call cannot connect.
        val port = URI(SaathiWebService.start()).port
        SaathiWebService.stop()
        try {
            verify(a, code)
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        } finally {
            // Restarting on the same port in finally keeps the API setting made by startApp valid,
            // even if the wait times out.
            SaathiWebService.start(port)
        }
        // Although Firebase accepted the code, the failed login call leaves no signed-in user.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("We could not log you in. Please try again.", shadowOf(dialog).message.toString())
        // Confirming the dialog returns to the number page without closing the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(Duration.ofMillis(20))
        assertFalse(a.viewSwitcher.currentView.id == R.id.verify_otp_layout)
        assertEquals(View.INVISIBLE, a.back.visibility)
        assertFalse(a.isFinishing)
    }

    @Test
    fun hintPickerResultFillsNumberAndCountryCode() {
        startApp()
        val a = launch()
        // Starting from +1 means the later +91 can only have come from the picked credential.
        a.mCountryListSpinner.text = "+1"
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(2, asked.requestCode)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra("com.google.android.gms.credentials.Credential", Credential("+919876543210")))
        assertEquals("9876543210", a.editPhoneNumber.text.toString())
        assertEquals("+91", a.mCountryListSpinner.text.toString())
        assertTrue(a.btnLogin.isClickable)
    }

    @Test
    fun countrySpinnerPicksAnotherCode() {
        startApp()
        val a = launch()
        val spinner = a.mCountryListSpinner
        assertEquals("+91", spinner.text.toString())
        spinner.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = dialog.listView.adapter
        // Finds the first entry ending in "(+44)" instead of relying on its position in the list.
        val uk = (0 until items.count).first { items.getItem(it).toString().endsWith("(+44)") }
        shadowOf(dialog).clickOnItem(uk)
        looper.idle()
        assertEquals("+44", spinner.text.toString())
        assertFalse(dialog.isShowing)
        // A code must then be sent under "+44" plus the number, since toOtpPage looks it up under
        // that key.
        toOtpPage(a)
        assertEquals(R.id.verify_otp_layout, a.viewSwitcher.currentView.id)
    }

    @Test
    fun failingTrackerDoesNotReachCaller() {
        startApp()
        val a = launch()
        // Nulls the private afInAppEvent field through reflection, which bypasses Kotlin's null
        // checks on it.
        PhoneActivity::class.java.getDeclaredField("afInAppEvent").apply { isAccessible = true }.set(a, null)
        toOtpPage(a)
        // The flow must still reach the OTP page, and the analytics events must be exactly these
        // two, in this order.
        assertEquals(listOf("continue_button_click", "otp_sent"), events(a))
        assertEquals(R.id.verify_otp_layout, a.viewSwitcher.currentView.id)
    }
}
