package app.callbacks

import android.util.Log
import androidx.activity.result.ActivityResultCallback

/**
 * Activity result callbacks; kind 13 is the notification permission request of the permission
 * dialog: the answer is only logged, MainActivity checks the permissions again when it resumes.
 */
class ResultCallback(private val kind: Int) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {
        when (kind) {
            13 -> Log.i("PermissionDialog", "notification permission granted: $result")
        }
    }
}
