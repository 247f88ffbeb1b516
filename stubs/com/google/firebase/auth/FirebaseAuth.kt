// Stand-in for Firebase Auth (com.google.firebase.auth): one auth instance per process. Signing in
// with a phone credential checks the SMS code that PhoneAuthProvider sent for that verification id
// and, when it matches, signs in a user whose uid is derived from the phone number and mints a new
// random access token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Completes successfully when the credential's code is the one sent for its verification id;
     * otherwise fails with FirebaseAuthInvalidCredentialsException and leaves currentUser as it
     * was.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val sent = PhoneAuthProvider.findVerification(credential.verificationId)
            ?: return Task(
                null, FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."
                )
            )
        // Codes never expire here; Firebase fails an expired one with ERROR_SESSION_EXPIRED.
        if (sent.code != credential.smsCode) {
            return Task(
                null, FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code used to create the phone auth credential is invalid."
                )
            )
        }
        val uid = UUID.nameUUIDFromBytes(sent.phoneNumber.toByteArray(Charsets.UTF_8)).toString()
        val user = FirebaseUser(
            uid,
            sent.phoneNumber,
            UUID.randomUUID().toString(),
            System.currentTimeMillis()
        )
        currentUser = user
        return Task(AuthResult(user), null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
