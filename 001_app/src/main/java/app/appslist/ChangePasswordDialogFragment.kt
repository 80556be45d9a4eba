/*
 * Builds the change-password dialog from an inflated layout with a password field, a confirmation
 * field and a hint field, and keeps the dialog and fields in public properties for its listeners.
 * Both buttons are created with null listeners. ChangePasswordShowListener replaces them once the
 * dialog is shown, which lets a failed check leave the dialog open instead of closing it by
 * default.
 */
package app.appslist

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

class ChangePasswordDialogFragment : DialogFragment() {

    lateinit var answerDialog: AlertDialog
    var passwordField: EditText? = null
    var confirmField: EditText? = null
    var hintField: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val passwordLayout: View =
            LayoutInflater.from(activity).inflate(R.layout.password_layout, null)

        answerDialog = AlertDialog.Builder(activity)
            .setView(passwordLayout)
            .setTitle(R.string.change_pass)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        answerDialog.setTitle(R.string.change_pass)
        // These fields stay null until this point, and PasswordDialogClickListener dereferences
        // them with !!, so the buttons must not be wired before onCreateDialog has run.
        passwordField = passwordLayout.findViewById<View>(R.id.password_editfield) as EditText?
        confirmField = passwordLayout.findViewById<View>(R.id.re_password) as EditText?
        hintField = passwordLayout.findViewById<View>(R.id.hint_password) as EditText?


        answerDialog.setOnShowListener(ChangePasswordShowListener(this))
        answerDialog.show()
        return answerDialog
    }
}
