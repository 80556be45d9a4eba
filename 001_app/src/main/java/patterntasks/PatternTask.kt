package patterntasks

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import app.util.AppUtils
import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.activities.LockPatternActivity
import com.talvelor.appslocker.service.LockService
import java.util.ArrayList

/**
 * The work behind a drawn pattern in LockPatternActivity, off the main thread:
 * mode 0 compares it with the saved pattern (pref locking_pattern, LockPatternUtils.patternToSha1
 * form); mode 1 compares it with the first drawing (the activity's EXTRA_PATTERN) and, on a match,
 * saves it and sets Locking_mode "1"; mode 2 records it as the first drawing. The result goes to
 * [callback] on the main thread.
 */
@Suppress("DEPRECATION")
class PatternTask(
    private val activity: Activity,
    private val callback: Callback,
    private val pattern: List<LockPatternView.Cell>,
    private val mode: Int
) : AsyncTask<Void, Void, Boolean>() {

    interface Callback {
        fun onPatternTaskResult(mode: Int, ok: Boolean)
    }

    /** Read on the main thread when the task is made. */
    private val firstPattern: List<LockPatternView.Cell>? =
        activity.intent.getParcelableArrayListExtra(LockPatternActivity.EXTRA_PATTERN)

    override fun doInBackground(vararg params: Void?): Boolean {
        return when (mode) {
            0 -> {
                val saved = AppUtils.getPreference("", "com.talvelor.appslocker.locking_pattern") as String
                saved == LockPatternUtils.patternToSha1(pattern)
            }
            1 -> {
                val ok = LockPatternUtils.patternToSha1(firstPattern) == LockPatternUtils.patternToSha1(pattern)
                if (ok) {
                    AppUtils.putPreference(LockPatternUtils.patternToSha1(pattern), "com.talvelor.appslocker.locking_pattern")
                    AppUtils.putPreference("1", "com.talvelor.appslocker.Locking_mode")
                    // The running lock monitors reload their mode.
                    val changed = Intent(LockService.ACTION_SETTINGS_CHANGED)
                    changed.setPackage(activity.packageName)
                    activity.applicationContext.sendBroadcast(changed)
                }
                ok
            }
            else -> true
        }
    }

    override fun onPostExecute(result: Boolean) {
        if (mode == 2) {
            activity.intent.putParcelableArrayListExtra(LockPatternActivity.EXTRA_PATTERN, ArrayList(pattern))
        }
        callback.onPatternTaskResult(mode, result)
    }
}
