package com.quavidor.saathi.utility

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * True when the device has a connected network.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this returns false rather than throwing.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
