// Stand-in for Play services SMS Retriever (com.google.android.gms.auth.api.phone): after
// startSmsRetriever, the next SMS this device receives (here: a code sent by the Firebase
// PhoneAuthProvider stand-in) is broadcast to the app as SMS_RETRIEVED with Status SUCCESS and the
// message text; with no SMS within 5 minutes, SMS_RETRIEVED is broadcast with Status TIMEOUT.
package com.google.android.gms.auth.api.phone

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"

    private const val TIMEOUT_MILLIS = 5 * 60 * 1000L

    private class Listening(val context: Context)

    private val listening = ArrayList<Listening>()

    @JvmStatic
    fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient(context)

    internal fun startListening(context: Context) {
        val session = Listening(context.applicationContext ?: context)
        synchronized(listening) { listening.add(session) }
        Handler(Looper.getMainLooper()).postDelayed({
            val expired = synchronized(listening) { listening.remove(session) }
            if (expired) {
                broadcast(session.context, Status(CommonStatusCodes.TIMEOUT), null)
            }
        }, TIMEOUT_MILLIS)
    }

    /**
     * An SMS arrived on the device that context's app runs on: each wait started from that app
     * gets it once. Waits left from another application object (an earlier Robolectric test) are
     * dropped.
     */
    internal fun onSmsReceived(context: Context, message: String) {
        val app = context.applicationContext ?: context
        val sessions = synchronized(listening) {
            val copy = listening.filter { it.context === app }
            listening.clear()
            copy
        }
        if (sessions.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            sessions.forEach { broadcast(it.context, Status(CommonStatusCodes.SUCCESS), message) }
        }
    }

    private fun broadcast(context: Context, status: Status, message: String?) {
        val intent = Intent(SMS_RETRIEVED_ACTION)
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_STATUS, status)
        if (message != null) {
            intent.putExtra(EXTRA_SMS_MESSAGE, message)
        }
        context.sendBroadcast(intent)
    }
}
