// Stand-in for Anko (org.jetbrains.anko): Context.alert builds an alert dialog with a message and
// an optional title, then runs init to add buttons; the caller shows it.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this, message, title)
    if (init != null) {
        builder.init()
    }
    return builder
}
