// Stand-in for Firebase Auth (com.google.firebase.auth): the error for a malformed phone number,
// an unknown verification id or a wrong SMS code. errorCode names which one, e.g.
// "ERROR_INVALID_VERIFICATION_CODE".
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(code: String, message: String) :
    FirebaseException(message) {

    val errorCode: String = code
}
