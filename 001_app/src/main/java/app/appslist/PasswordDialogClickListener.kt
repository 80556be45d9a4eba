/*
 * Handles the change-password dialog's buttons by the action code given at construction: 0
 * validates the three fields and stores the password, and any other code dismisses the dialog. The
 * checks run in order: a length of at least four, a non-empty confirmation, then equality. The
 * first check that fails shows its own message in a separate alert and leaves the input dialog
 * open for correction.
 */
package app.appslist

import android.app.AlertDialog
import android.view.View
import app.password.PasswordUtils
import app.util.AppUtils
import com.talvelor.appslocker.R

class PasswordDialogClickListener(
    private val fragment: ChangePasswordDialogFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val password: String =
                    fragment.passwordField!!.text.toString()
                val passwordConfirm: String =
                    fragment.confirmField!!.text.toString()
                val hint: String =
                    fragment.hintField!!.text.toString()
                // Example: "abc" fails here with the valid-password message even when both fields
                // hold it; "abcd" with an empty confirmation reaches the re-enter message instead.
                if (password.length >= 4) {
                    if (passwordConfirm.isNotEmpty()) {
                        if (password == passwordConfirm) {
                            // Only the result of PasswordUtils.hash is written under the password
                            // key; the typed text itself is not stored here.
                            AppUtils.putPreference(PasswordUtils.hash(password), "com.talvelor.appslocker.password")
                            // An empty hint writes nothing, so a hint saved earlier stays in place
                            // rather than being cleared.
                            if (hint.isNotEmpty()) {
                                AppUtils.putPreference(hint, "com.talvelor.appslocker.password_hint")
                            }
                            AlertDialog.Builder(fragment.context).apply {
                                setMessage(fragment.requireContext().getText(R.string.pass_saved)
                                    .toString())
                                setCancelable(true)
                                setPositiveButton(R.string.ok, null)
                            }.create().show()
                            // The input dialog is dismissed only on this success path; the
                            // saved-message alert above is a separate dialog and stays until the
                            // user closes it.
                            fragment.answerDialog.dismiss()
                        } else {
                            AlertDialog.Builder(fragment.context).apply {
                                setMessage(fragment.requireContext()
                                    .getText(R.string.pass_not_identical).toString())
                                setCancelable(true)
                                setPositiveButton(R.string.ok, null)
                            }.create().show()
                        }
                    } else {
                        AlertDialog.Builder(fragment.context).apply {
                            setMessage(fragment.requireContext()
                                .getText(R.string.re_enter_pass).toString())
                            setCancelable(true)
                            setPositiveButton(R.string.ok, null)
                        }.create().show()
                    }
                } else {
                    AlertDialog.Builder(fragment.context).apply {
                        setMessage(fragment.requireContext()
                            .getText(R.string.enter_valid_pass).toString())
                        setCancelable(true)
                        setPositiveButton(R.string.ok, null)
                    }.create().show()
                }
            }
            else -> fragment.answerDialog.dismiss()
        }
    }
}
