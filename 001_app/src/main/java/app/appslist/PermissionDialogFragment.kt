/*
 * Shows a dialog with up to three permission rows, each hidden unless its flag is set. The caller
 * must set usageAccessRequired, drawOverRequired and notificationsRequired before the dialog is
 * created, because they are read only in onCreateDialog. Row buttons route to
 * PermissionClickListener with codes 0, 1 and 2, which use this fragment's permissionDialog and
 * permissionLauncher.
 */
package app.appslist

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.activity.result.contract.ActivityResultContracts
import app.callbacks.ResultCallback
import com.talvelor.appslocker.R

class PermissionDialogFragment :DialogFragment() {
    /**
     * All three default to false, so a fragment shown without setting any flag displays no
     * permission rows.
     */
    var usageAccessRequired = false
    var drawOverRequired = false
    var notificationsRequired = false
    private lateinit var usageAccessLayout: View
    private lateinit var drawOverLayout: View
    private lateinit var notificationsLayout: View
    lateinit var grantUsageButton: Button
    lateinit var drawOverButton: Button
    lateinit var notificationsButton: Button
    lateinit var permissionDialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.permissions_dialog, null)
        usageAccessLayout = dialogView.findViewById(R.id.usageAccessPermissionLayout)
        drawOverLayout = dialogView.findViewById(R.id.drawOverAppsPermission)
        notificationsLayout = dialogView.findViewById(R.id.notificationsPermissionLayout)
        grantUsageButton = dialogView.findViewById(R.id.grantUsagePermissionButton)
        drawOverButton = dialogView.findViewById(R.id.drawOverAppsPermissionButton)
        notificationsButton = dialogView.findViewById(R.id.notificationsPermissionButton)
        if (!usageAccessRequired) {
            usageAccessLayout.visibility = View.GONE
        }

        if (!drawOverRequired) {
            drawOverLayout.visibility = View.GONE
        }

        if (notificationsRequired) {
            // Only the notifications button gets its listener conditionally; the other two buttons
            // are wired below whether or not their rows are visible.
            notificationsButton.setOnClickListener(PermissionClickListener(this, 0))
        } else {
            notificationsLayout.visibility = View.GONE
        }

        drawOverButton.setOnClickListener(
            PermissionClickListener(
                this,
                1
            )
        )
        grantUsageButton.setOnClickListener(PermissionClickListener(this, 2))

        permissionDialog =
            AlertDialog.Builder(activity).setView(dialogView).setTitle(R.string.permission_request)
                .setPositiveButton(R.string.cancel, DialogButtonListener(1)).create()
        permissionDialog.setCancelable(false)
        permissionDialog.setCanceledOnTouchOutside(false)
        permissionDialog.setOnShowListener(PermissionShowListener())
        permissionDialog.show()

        return permissionDialog
    }
    /**
     * Registered in a property initializer so it runs while the fragment is being constructed,
     * before it is started, as the Activity Result API requires; the grant result goes to
     * ResultCallback(13).
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultCallback(13))
}
