// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): the phone sign-in provider's settings,
// passed to the country spinner. No default number or country is set, so its params are empty.
package com.firebase.ui.auth

import android.os.Bundle

class AuthUI private constructor() {

    class IdpConfig private constructor(private val params: Bundle) {

        fun getParams(): Bundle = Bundle(params)

        class PhoneBuilder {
            fun build(): IdpConfig = IdpConfig(Bundle())
        }
    }
}
