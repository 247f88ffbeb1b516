// Stand-in for the Firebase common SDK (com.google.firebase): the base exception that Firebase
// calls fail with, carrying only a message.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
