// Stand-in for Play services base (com.google.android.gms.common.api): the client that connects an
// activity to Play services APIs. There is no Play services process here, so it connects to
// nothing; it holds the context that Auth.CredentialsApi builds its picker intent from.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult

abstract class GoogleApiClient {

    internal abstract val context: Context

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)

        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(private val context: Context) {
        /**
         * Ignored here, so onConnected never runs, unlike Play services after connecting.
         */
        fun addConnectionCallbacks(listener: ConnectionCallbacks): Builder = this

        fun enableAutoManage(
            fragmentActivity: FragmentActivity,
            unresolvedConnectionFailedListener: OnConnectionFailedListener
        ): Builder = this

        fun addApi(api: Api): Builder = this

        fun build(): GoogleApiClient = object : GoogleApiClient() {
            override val context: Context = this@Builder.context
        }
    }
}
