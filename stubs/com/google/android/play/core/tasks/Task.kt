// Stand-in for Play Core Tasks (com.google.android.play.core.tasks): a task that is already
// complete with a result or an exception; success listeners are posted on the main looper.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val value: T?, private val exception: Exception?) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) {
            @Suppress("UNCHECKED_CAST")
            val result = value as T
            Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        }
        return this
    }
}
