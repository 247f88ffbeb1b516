// Stand-in for Play services base (com.google.android.gms.common.api): the client that connects an
// activity to Play services APIs. There is no Play services process here, so connecting always
// succeeds; with enableAutoManage it connects when the activity starts and disconnects when it
// stops, telling the ConnectionCallbacks on the main looper. It holds the context that
// Auth.CredentialsApi builds its picker intent from.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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
        private val connectionCallbacks = ArrayList<ConnectionCallbacks>()
        private val apis = ArrayList<Api>()
        private var autoManageActivity: FragmentActivity? = null
        private var failedListener: OnConnectionFailedListener? = null

        fun addConnectionCallbacks(listener: ConnectionCallbacks): Builder {
            connectionCallbacks.add(listener)
            return this
        }

        fun enableAutoManage(
            fragmentActivity: FragmentActivity,
            unresolvedConnectionFailedListener: OnConnectionFailedListener
        ): Builder {
            autoManageActivity = fragmentActivity
            failedListener = unresolvedConnectionFailedListener
            return this
        }

        fun addApi(api: Api): Builder {
            apis.add(api)
            return this
        }

        fun build(): GoogleApiClient {
            val client = LocalApiClient(context, ArrayList(connectionCallbacks), ArrayList(apis))
            autoManageActivity?.let { client.autoManage(it) }
            return client
        }
    }

    private class LocalApiClient(
        override val context: Context,
        private val connectionCallbacks: List<ConnectionCallbacks>,
        val apis: List<Api>
    ) : GoogleApiClient() {

        private var connected = false

        fun connect() {
            if (connected) return
            connected = true
            Handler(Looper.getMainLooper()).post {
                if (connected) {
                    connectionCallbacks.forEach { it.onConnected(null) }
                }
            }
        }

        fun disconnect() {
            connected = false
        }

        fun autoManage(activity: FragmentActivity) {
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> connect()
                    Lifecycle.Event.ON_STOP -> disconnect()
                    else -> {
                    }
                }
            })
        }
    }
}
