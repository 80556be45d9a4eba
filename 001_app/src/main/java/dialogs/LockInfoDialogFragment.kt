package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

/** Tells the user that locking runs through the accessibility service, so no other permission is asked. */
class LockInfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.lock_info_title)
            .setMessage(R.string.lock_info_message)
            .setPositiveButton(R.string.ok, null)
            .create()
}
