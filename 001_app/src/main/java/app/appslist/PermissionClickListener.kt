/*
 * Acts on a button of the permission dialog by action code: 0 requests the notification permission
 * through the fragment's launcher, 1 opens the overlay-permission settings for this package, and
 * any other code opens the usage-access settings. Before leaving, each path that acts posts a
 * PermissionEvent on the default EventBus, then dismisses the dialog.
 */
package app.appslist

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import events.PermissionEvent
import org.greenrobot.eventbus.EventBus

class PermissionClickListener(
    private val fragment: PermissionDialogFragment,
    private val action: Int,
) :
    View.OnClickListener {
    @Suppress("DEPRECATION")
    override fun onClick(v: View) {
        when (action) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so on
            // older versions this click does nothing and the dialog stays open.
            0 -> if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                EventBus.getDefault().post(PermissionEvent())
                fragment.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                fragment.permissionDialog.dismiss()
            }
            1 -> {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + fragment.requireContext().packageName)
                    )
                try {
                    EventBus.getDefault().post(PermissionEvent())
                    fragment.startActivityForResult(intent, 1000)
                    fragment.permissionDialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            else -> {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                try {
                    EventBus.getDefault().post(PermissionEvent())
                    fragment.startActivity(intent)
                    fragment.permissionDialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
