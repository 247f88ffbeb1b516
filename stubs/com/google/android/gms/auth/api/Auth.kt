// Stand-in for Play services auth (com.google.android.gms.auth.api): the Credentials API entry
// points. getHintPickerIntent returns a real PendingIntent for Play services' phone number picker
// action; the picker screen itself belongs to Play services and is not rebuilt here, so the result
// comes back only if something answers that intent (a test can hand back a Credential under
// "com.google.android.gms.credentials.Credential").
package com.google.android.gms.auth.api

import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient

object Auth {
    @JvmField
    val CREDENTIALS_API = Api("Auth.CREDENTIALS_API")

    object CredentialsApi {
        private const val ACTION_HINT_PICKER = "com.google.android.gms.auth.api.credentials.PICKER"

        fun getHintPickerIntent(client: GoogleApiClient?, request: HintRequest): PendingIntent {
            requireNotNull(client) { "GoogleApiClient must not be null" }
            // The request is ignored here; Play services puts it in the picker intent.
            val intent = Intent(ACTION_HINT_PICKER)
            return PendingIntent.getActivity(client.context, 0, intent, 0)
        }
    }
}
