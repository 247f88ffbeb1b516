// Stand-in for Play services SMS Retriever (com.google.android.gms.auth.api.phone): the action and
// extras of its SMS_RETRIEVED broadcast. Play services, which sends that broadcast when an SMS
// arrives, is not rebuilt: a test or run plays it by sending the broadcast.
package com.google.android.gms.auth.api.phone

import android.content.Context

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"

    @JvmStatic
    fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient(context)
}
