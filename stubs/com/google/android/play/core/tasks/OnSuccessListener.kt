// Stand-in for Play Core Tasks (com.google.android.play.core.tasks): the listener told the result
// of a Task that succeeded.
package com.google.android.play.core.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
