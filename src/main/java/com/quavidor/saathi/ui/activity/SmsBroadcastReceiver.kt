/*
 * Filters SMS retriever broadcasts, reads their status and, on success, hands the first six-digit
 * run in the message to the listener set beforehand; a timeout goes to onOtpTimeout, and any other
 * status is ignored.
 */
package com.quavidor.saathi.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Takes the 6-digit code out of the SMS that the SMS retriever hands over.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {
    /**
     * Null until setOnOtpListeners is called, so broadcasts arriving earlier are read but reported
     * to no one.
     */
    private var otpReceiver: OtpReceivedInterface? = null

    fun setOnOtpListeners(listener: OtpReceivedInterface) {
        otpReceiver = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val status = extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS) ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                // Takes the first run of six digits, so "Code 1234567" yields "123456"; a message
                // with no such run is dropped silently.
                val code = Regex("\\d{6}").find(message)?.value ?: return
                otpReceiver?.onOtpReceived(code)
            }
            CommonStatusCodes.TIMEOUT -> otpReceiver?.onOtpTimeout()
        }
    }
}
