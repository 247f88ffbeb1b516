// Stand-in for Play services SMS Retriever (com.google.android.gms.auth.api.phone): starts waiting
// for the next SMS; see SmsRetriever for what is broadcast and when.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

class SmsRetrieverClient internal constructor(private val context: Context) {

    fun startSmsRetriever(): Task<Void?> {
        SmsRetriever.startListening(context)
        return Task(null, null)
    }
}
