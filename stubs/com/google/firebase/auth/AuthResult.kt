// Stand-in for Firebase Auth (com.google.firebase.auth): the result of a successful sign-in,
// holding the signed-in user.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
