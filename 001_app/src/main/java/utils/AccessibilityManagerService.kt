package utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import app.util.AppUtils
import com.talvelor.appslocker.service.AccessibilityEventsReader

/** Checks on the services and permissions the locker depends on, and typed preference reads. */
object AccessibilityManagerService {

    /** True when this app's accessibility service is among the enabled accessibility services. */
    @JvmStatic
    fun isAccessibilityServiceRunning(context: Context): Boolean {
        val expected = ComponentName(context, AccessibilityEventsReader::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(enabled)
        for (entry in splitter) {
            if (ComponentName.unflattenFromString(entry) == expected) return true
        }
        return false
    }

    /** True when usage access (the usage stats app op) is granted to this app. */
    @JvmStatic
    fun isUsageAccessGranted(context: Context): Boolean = AppUtils.hasUsageStatsPermission(context)

    /** [AppUtils.getPreference] typed by its default value. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(default: T, key: String): T = AppUtils.getPreference(default, key) as T
}
