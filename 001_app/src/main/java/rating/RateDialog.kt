package rating

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.MainActivity

/**
 * The rate prompt. Its answers go to the same "<package>.appirater" preferences MainActivity counts
 * launches in: rate sets "rateclicked" and opens the store page, later stores
 * "date_reminder_pressed", no thanks sets "dontshow".
 */
object RateDialog {

    @JvmStatic
    fun show(activity: Activity) {
        val prefs = activity.getSharedPreferences(activity.packageName + ".appirater", Context.MODE_PRIVATE)
        val appName = activity.getString(R.string.app_name)
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.rate_title, appName))
            .setMessage(activity.getString(R.string.rate_message, appName))
            .setPositiveButton(R.string.rate) { _, _ ->
                prefs.edit().putBoolean("rateclicked", true).apply()
                // Leaving for the store must not count as a reason to exit.
                (activity as? MainActivity)?.exitOnPause = false
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            .setNeutralButton(R.string.rate_later) { _, _ ->
                prefs.edit().putLong("date_reminder_pressed", System.currentTimeMillis()).apply()
            }
            .setNegativeButton(R.string.rate_cancel) { _, _ ->
                prefs.edit().putBoolean("dontshow", true).apply()
            }
            .create()
            .show()
    }
}
