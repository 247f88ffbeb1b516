// Stand-in for Play services Tasks (com.google.android.gms.tasks): a task that is already complete,
// either with a result or with an exception. Listeners are posted on the main looper.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

class Task<T>(private val value: T?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    /**
     * Null on failure here; Play services' getResult throws instead.
     */
    val result: T?
        get() = value

    /**
     * The listener runs on the main looper, and is dropped if the activity is finishing or
     * destroyed by then.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                listener.onComplete(this)
            }
        }
        return this
    }
}
