package app.appslist

import android.content.DialogInterface

/** A dialog button; kind 1 (the permission dialog's cancel) just closes the dialog. */
class DialogButtonListener(private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> dialog.dismiss()
        }
    }
}
