// Stand-in for Firebase Auth (com.google.firebase.auth): the signed-in user. uid is stable for a
// phone number; zzf() returns the session's token JSON, whose "access_token" the app sends to its
// own server at login.
package com.google.firebase.auth

import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val phoneNumber: String,
    private val accessToken: String,
    private val issuedAtMillis: Long
) {

    /**
     * The token JSON of this sign-in, e.g.
     * {"access_token":"<token>","token_type":"Bearer","expires_in":3600,"issued_at":<ms>}.
     */
    fun zzf(): String {
        val json = JSONObject()
        json.put("access_token", accessToken)
        json.put("token_type", "Bearer")
        json.put("expires_in", 3600)
        json.put("issued_at", issuedAtMillis)
        return json.toString()
    }
}
