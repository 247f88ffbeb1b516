// Stand-in for Firebase Auth (com.google.firebase.auth): the pair of verification id and SMS code
// that FirebaseAuth.signInWithCredential checks against the code PhoneAuthProvider sent.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(
    val verificationId: String,
    val smsCode: String
) {
    override fun toString(): String = "PhoneAuthCredential(verificationId=$verificationId)"
}
