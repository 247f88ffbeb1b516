// Stand-in for Firebase Auth (com.google.firebase.auth): phone number verification. Instead of a
// real SMS, a random 6-digit code is put in a local inbox (sentCodes / lastSentCode), where a test
// or run reads it as a phone's SMS inbox would; the verification id it mints is what
// FirebaseAuth.signInWithCredential checks the typed code against. Callbacks are posted on the main
// looper, as the real SDK calls back asynchronously.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    class ForceResendingToken

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {
        }

        open fun onCodeAutoRetrievalTimeOut(s: String) {
        }
    }

    internal class SentVerification(val phoneNumber: String, val code: String)

    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        sendCode(phoneNumber, timeout, unit, activity, callbacks)
    }

    /**
     * A resend sends a new code under a new verification id. Codes sent earlier stay valid for
     * their own ids.
     */
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken?
    ) {
        sendCode(phoneNumber, timeout, unit, activity, callbacks)
    }

    private fun sendCode(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        // Only "+" and digits are checked, so "+1" passes; Firebase rejects numbers that are not
        // valid E.164.
        if (!PHONE_NUMBER.matches(phoneNumber)) {
            deliver(activity) {
                callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_PHONE_NUMBER",
                        "The format of the phone number provided is incorrect: $phoneNumber"
                    )
                )
            }
            return
        }

        val code = String.format("%06d", random.nextInt(1_000_000))
        val verificationId = UUID.randomUUID().toString()
        verifications[verificationId] = SentVerification(phoneNumber, code)
        inbox[phoneNumber] = code
        Log.d(TAG, "verification code sent to $phoneNumber")

        // Firebase may call onVerificationCompleted instead, on instant verification or
        // auto-retrieval; this stub never does.
        deliver(activity) {
            callbacks.onCodeSent(verificationId, ForceResendingToken())
        }
        val timeoutMillis = unit.toMillis(timeout)
        // Any timeout is kept; Firebase caps it at two minutes.
        if (timeoutMillis > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) {
                    callbacks.onCodeAutoRetrievalTimeOut(verificationId)
                }
            }, timeoutMillis)
        }
    }

    // Callbacks are tied to the activity: once it is finishing or destroyed they are dropped.
    private fun deliver(activity: Activity, callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                callback()
            }
        }
    }

    companion object {
        private const val TAG = "PhoneAuthProvider"
        private val PHONE_NUMBER = Regex("\\+[0-9]+")
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        private val verifications = ConcurrentHashMap<String, SentVerification>()
        private val inbox = ConcurrentHashMap<String, String>()

        /**
         * The phone's SMS inbox: phone number (as passed to verifyPhoneNumber, e.g.
         * "+919876543210") to the last code sent to it.
         */
        @JvmStatic
        val sentCodes: Map<String, String>
            get() = HashMap(inbox)

        @JvmStatic
        fun lastSentCode(phoneNumber: String): String? = inbox[phoneNumber]

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        internal fun findVerification(verificationId: String): SentVerification? =
            verifications[verificationId]
    }
}
