/*
 * Decides which lock screen, if any, to raise when a package comes to the front, and tracks the
 * last running package and the last package let through, both in fields and in preferences.
 * checkPackage looks the package up in applicationList, which loadSettings fills from a
 * semicolon-separated preference. It then calls lockApp, which drops repeats, suppressed requests
 * and the app just let through before choosing between LockDelegate, LockScreenService,
 * LockFingerprintService and LockScreenPatternService. unlockPackage marks an app as let through,
 * and onScreenOn clears that mark. lastLockedAppShared in the companion is one value shared by
 * every instance and mirrors lastLockedApp.
 */
package app.monitor

import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.biometric.JsonFingerprintWriter
import app.lock.ui.LockFlags
import app.util.AppUtils
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.lock.LockFingerprintService
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.talvelor.appslocker.activities.lock.LockScreenService
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppLockMonitor(val context: Context) {
    var lastRecord: AppLockRecord? = null

    val pendingApps = Hashtable<String, String>()
    private val pm = context.packageManager
    /**
     * Locked package names, each stored as both key and value and looked up with containsKey.
     */
    val applicationList = Hashtable<String, String>()
    /**
     * Set by loadSettings: true when the stored locking mode is missing, unreadable or "0".
     */
    private var defaultLockMode = true
    var lastRunningApp = ""
        private set

    var lastLockedApp = ""
        private set
    var lastCheckTime: Long = 0
        private set
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Both preferences are cast to String, so a stored value of another type throws here. The
     * shared mark is seeded before loadSettings fills the locked list.
     */
    init {
        lastRunningApp = AppUtils.getPreference("Init", "com.talvelor.appslocker.LAST_RUNNING_APP") as String
        lastLockedApp = AppUtils.getPreference("Init", "com.talvelor.appslocker.LAST_LOCKED_APP") as String
        Companion.lastLockedAppShared = lastLockedApp
        loadSettings()
    }

    /**
     * Checks run in order: repeat, suppression, already let through, overlay permission, then lock
     * mode. Each early return stops every later step.
     */
    fun lockApp(packageName: String) {
        if(isRepeatRequest(packageName)) return;

        // While suppressed, the package is still recorded as running but no lock screen is
        // started.
        if (LockFlags.suppressLock) {
            updateLastRunningApp(packageName)
            return
        }

        // تخطي القفل إذا كان التطبيق هو نفسه آخر تطبيق قيد التشغيل وآخر تطبيق تم قفله
        if ((lastRunningApp == packageName && lastLockedApp == packageName) ||
            (lastRunningApp == packageName && lastLockedAppShared == packageName)) {
            return
        }

        // Without overlay permission an activity is started instead of a service, and
        // FLAG_ACTIVITY_NEW_TASK lets it start from this non-activity context.
        if (Settings.canDrawOverlays(context).not()) {
            if (packageName.isEmpty().not()) {
                val lockIntent = Intent(context, LockDelegate::class.java)
                lockIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(lockIntent)
            }
            return
        }

        if (packageName.isEmpty().not()) {
            // The default mode uses LockScreenService without reading the mode again, whereas the
            // "2" check below reads the preference at each call.
            if (defaultLockMode) {
                val lockScreenIntent = Intent(context, LockScreenService::class.java)
                lockScreenIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                context.startService(lockScreenIntent)
                return
            }

            // Mode "2" falls back to LockScreenService when no fingerprint is available.
            if (AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode") == "2") {
                if (JsonFingerprintWriter(null).isFingerprintAvailable(context)) {
                    val lockFingerPrint = Intent(context, LockFingerprintService::class.java)
                    lockFingerPrint.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                    context.startService(lockFingerPrint)
                } else {
                    val lockScreenIntent = Intent(context, LockScreenService::class.java)
                    lockScreenIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                    context.startService(lockScreenIntent)
                }

                return
            }

            // Any other mode sends the stored pattern to the pattern service as a CharArray,
            // copied one character at a time.
            val stringPassword = AppUtils.getPreference("", "com.talvelor.appslocker.locking_pattern") as String
            val password = CharArray(stringPassword.length)
            for (i in password.indices) {
                password[i] = stringPassword[i]
            }

            val pServiceIntent = Intent(LockScreenPatternService.comparePatternAction, null, context, LockScreenPatternService::class.java)
            pServiceIntent.putExtra(LockScreenPatternService.patternExtra, password)
            pServiceIntent.putExtra(LockScreenPatternService.shouldBackForHomeAction, true)
            pServiceIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
            pServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            pServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startService(pServiceIntent)
            // Only this branch records the running app itself; the others rely on the caller, as
            // checkPackage does.
            updateLastRunningApp(packageName)
        }
    }

    /**
     * Example: if lastRecord holds the same package at time 1000, a call at 1250 (250 < 300) is a
     * repeat and marks the package as running and let through, while a call at 1300 is not.
     */
    private fun isRepeatRequest(packageName: String): Boolean {
        val currentTime = System.currentTimeMillis()
        val existingRecord = lastRecord

        if (existingRecord != null &&
            existingRecord.appPackageName == packageName &&
            currentTime - existingRecord.timestamp < 300) { // سماحية 300ms
            updateLastRunningApp(packageName)
            updateLastLockedApp(packageName)
            return true
        }

        return false
    }

    /**
     * Synchronized so that two reloads do not interleave their clear and their puts on
     * applicationList.
     */
    @Synchronized fun loadSettings() {
        applicationList.clear()
        lastCheckTime = AppUtils.getPreference(0L, "com.talvelor.appslocker.SHORT_EXIT_PERIODE") as Long
        val restoredText = AppUtils.sharedPreferences.getString("application_list", "")
        // "a;b" gives keys a and b, and an empty preference gives a single empty-string key.
        val lockedPackages = restoredText!!.split(";")
        for (packageName in lockedPackages.toTypedArray()) {
            applicationList.put(packageName, packageName)
        }
        // قراءة وضع المستخدم الذي تم اختياره
        var userSelectMode: String? = null
        // A thrown exception leaves the mode null, which counts as the default mode below; for
        // example, "2" sets defaultLockMode to false.
        try {
            userSelectMode = AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode") as String?
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // تحديد الوضع الافتراضي بناءً على اختيار المستخدم (Default أو غيره)
        defaultLockMode = userSelectMode == null || userSelectMode == "0"
    }
    /**
     * Writes the instance field, the shared companion value and the preference together, so all
     * three agree.
     */
    fun updateLastLockedApp(packageName: String) {
        lastLockedApp = packageName
        Companion.lastLockedAppShared = packageName
        AppUtils.putPreference(packageName, "com.talvelor.appslocker.LAST_LOCKED_APP")
    }
    fun updateLastRunningApp(packageName: String) {
        lastRunningApp = packageName
        AppUtils.putPreference(packageName, "com.talvelor.appslocker.LAST_RUNNING_APP")
    }

    companion object {
        var lastLockedAppShared = ""
    }

    // The accessibility service's names for this monitor (it called it LockManager).

    /**
     * A window of packageName came to the front: a locked package is locked (lockApp skips the one
     * just let through), and every package is recorded as the running one.
     */
    fun checkPackage(packageName: String) {
        // lockApp runs before the running app is updated, so its skip test still sees the previous
        // front app; updating first would make lastRunningApp always equal packageName.
        if (applicationList.containsKey(packageName)) {
            lockApp(packageName)
        }
        updateLastRunningApp(packageName)
    }

    /** The lock screen was passed for packageName: it runs unlocked until another app comes up. */
    fun unlockPackage(packageName: String) {
        updateLastRunningApp(packageName)
        updateLastLockedApp(packageName)
    }

    /** The locked list or the lock mode changed. */
    fun reloadSettings() {
        loadSettings()
    }

    /**
     * The screen came on again: the package let through before is locked again, at once if it is
     * still in front.
     */
    fun onScreenOn() {
        // Clearing the let-through mark first makes lockApp's skip test fail, so the front app is
        // locked again.
        updateLastLockedApp("")
        if (applicationList.containsKey(lastRunningApp)) {
            lockApp(lastRunningApp)
        }
    }
}
