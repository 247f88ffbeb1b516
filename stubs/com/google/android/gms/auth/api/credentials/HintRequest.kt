// Stand-in for Play services auth (com.google.android.gms.auth.api.credentials): what the hint
// picker is asked for; here only whether phone numbers are wanted.
package com.google.android.gms.auth.api.credentials

class HintRequest private constructor(val isPhoneNumberIdentifierSupported: Boolean) {

    class Builder {
        private var phoneNumberIdentifierSupported = false

        fun setPhoneNumberIdentifierSupported(supported: Boolean): Builder {
            phoneNumberIdentifierSupported = supported
            return this
        }

        fun build(): HintRequest = HintRequest(phoneNumberIdentifierSupported)
    }
}
