// Stand-in for Play services SMS Retriever (com.google.android.gms.auth.api.phone): starting the
// retriever succeeds; see SmsRetriever for the broadcast.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

class SmsRetrieverClient internal constructor(private val context: Context) {

    /**
     * Succeeds at once; Play services waits up to five minutes for an SMS.
     */
    fun startSmsRetriever(): Task<Void?> = Task(null, null)
}
