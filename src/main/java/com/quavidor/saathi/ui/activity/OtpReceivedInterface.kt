/*
 * Callbacks through which SmsBroadcastReceiver reports a found code or a retriever timeout.
 */
package com.quavidor.saathi.ui.activity

interface OtpReceivedInterface {
    fun onOtpReceived(otp: String?)
    fun onOtpTimeout()
}
