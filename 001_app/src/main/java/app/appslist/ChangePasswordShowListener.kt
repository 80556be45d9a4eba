/*
 * When the change-password dialog appears, installs a PasswordDialogClickListener on each button:
 * action 0 on the positive button validates and saves, and action 1 on the negative button closes.
 */
package app.appslist

import android.content.DialogInterface

class ChangePasswordShowListener(private val fragment: ChangePasswordDialogFragment) :
    DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        // getButton is only usable once the dialog has been shown, which is why this wiring
        // happens in onShow rather than at build time.
        val positiveButton = fragment.answerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(PasswordDialogClickListener(fragment, 0))
        val negativeButton = fragment.answerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener(PasswordDialogClickListener(fragment, 1))
    }
}
