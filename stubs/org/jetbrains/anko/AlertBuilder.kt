// Stand-in for Anko (org.jetbrains.anko): a small DSL over android.app.AlertDialog.Builder for a
// titled message with OK/Cancel style buttons.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Unlike Anko's AlertBuilder, this stub has no title, message, icon or list-item members; message
 * and title are set only when the builder is created.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun show(): D
}

internal class AndroidAlertBuilder(
    override val ctx: Context,
    message: CharSequence,
    title: CharSequence?
) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    init {
        builder.setMessage(message)
        if (title != null) {
            builder.setTitle(title)
        }
    }

    override fun positiveButton(
        buttonTextResource: Int,
        onClicked: (dialog: DialogInterface) -> Unit
    ) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(
        buttonTextResource: Int,
        onClicked: (dialog: DialogInterface) -> Unit
    ) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}
