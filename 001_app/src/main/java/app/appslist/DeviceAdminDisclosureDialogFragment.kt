package app.appslist

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

/** The disclaimer: what the device administrator permission of the advanced protection is used for. */
class DeviceAdminDisclosureDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.disclaimer)
            .setMessage(R.string.device_admin_disclosure)
            .setPositiveButton(R.string.ok, null)
            .create()
}
