// Stand-in for the Firebase common SDK (com.google.firebase): the error a Firebase call fails with
// when a quota is exceeded.
package com.google.firebase

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
