package app.appslist

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

/**
 * Shown on the first-password screen when no app usage is recorded and the device has no
 * usage-access settings screen: the locker can't see which app is in front, so it says so.
 */
class UsageAccessDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.usage_access_title)
            .setMessage(R.string.usage_access_unavailable)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
