package app.monitor

import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.biometric.JsonFingerprintWriter
import app.lock.ui.LockFlags
import app.lock.ui.WindowViewHelper
import app.util.AppUtils
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.lock.LockFingerprintService
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.talvelor.appslocker.activities.lock.LockScreenService
import f8.e_2
import f8.n_2
import h8.y_2
import java.util.Hashtable

/**
 * Picks how to lock a package: the LockDelegate activity, the default screen service or the
 * pattern service, based on overlay permission and Locking_mode. It also persists the last running
 * and last locked package.
 */
class AppLockMonitor(private val context: Context) {
    var lastRecord: AppLockRecord? = null

    private val pendingApps = Hashtable<String, String>()
    private val pm = context.packageManager
    private val applicationList = Hashtable<String, String>()
    private var defaultLockMode = true
    private var lastRunningApp = ""

    private var lastLockedApp = ""
    private var lastCheckTime: Long = 0
    private val scope: m8.d_2 = y_2.b(a.a_2.N(o8.d_2.j, y_2.d()))
    init {
        // Both casts assume the stored preferences are Strings; any other type throws during
        // construction.
        lastRunningApp = AppUtils.getPreference("Init", "com.talvelor.appslocker.LAST_RUNNING_APP") as String
        lastLockedApp = AppUtils.getPreference("Init", "com.talvelor.appslocker.LAST_LOCKED_APP") as String
        // The companion copy is shared by every instance, so another monitor also sees the last
        // locked package.
        Companion.lastLockedAppShared = lastLockedApp
        loadSettings()
    }

    fun lockApp(packageName: String) {
        // A repeat request for the same package within 300 ms of lastRecord is dropped.
        if(backToastReader(packageName)) return;

        // While suppressLock is set, the package is only recorded as running and no lock UI
        // starts.
        if (LockFlags.suppressLock) {
            setLastRunningApp(packageName)
            return
        }

        // تخطي القفل إذا كان التطبيق هو نفسه آخر تطبيق قيد التشغيل وآخر تطبيق تم قفله
        if ((n_2.c0(lastRunningApp, packageName) && n_2.c0(lastLockedApp, packageName)) ||
            (n_2.c0(lastRunningApp, packageName) && n_2.c0(lastLockedAppShared, packageName))) {
            return
        }

        // Without overlay permission the service screens cannot draw over other apps, so the
        // activity route is used instead.
        if (Settings.canDrawOverlays(context).not() ||
            AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode") == "2") {
            // An empty package name starts nothing on either route.
            if (packageName.isEmpty().not()) {
                val lockIntent = Intent(context, LockDelegate::class.java)
                lockIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                // NEW_TASK is required to start an activity from a non-Activity context.
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(lockIntent)
            }
            return
        }

        if (packageName.isEmpty().not()) {
            // loadSettings sets this when Locking_mode is "0" or could not be read.
            if (defaultLockMode) {
                val lockScreenIntent = Intent(context, LockScreenService::class.java)
                lockScreenIntent.putExtra("com.talvelor.appslocker.activities.locked package name", packageName)
                context.startService(lockScreenIntent)
                return
            }

            if (AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode") == "2") {
                if (JsonFingerprintWriter(WindowViewHelper(11)).isFingerprintAvailable(context)) {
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

            // An empty stored pattern gives an empty array, and the service is still started.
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
            // Only this route records the running app; the other branches return without updating
            // lastRunningApp.
            setLastRunningApp(packageName)
        }
    }

    /**
     * Returns true when the request should be skipped, and records the package as both running and
     * locked.
     */
    private fun backToastReader(packageName: String): Boolean {
        val currentTime = System.currentTimeMillis()
        val existingRecord = lastRecord

        if (existingRecord != null &&
            existingRecord.appPackageName == packageName &&
            currentTime - existingRecord.timestamp < 300) { // سماحية 300ms
            setLastRunningApp(packageName)
            setLastLockedApp(packageName)
            return true
        }

        return false
    }

    /**
     * Runs from init and again whenever called, rebuilding applicationList from scratch.
     */
    @Synchronized fun loadSettings() {
        applicationList.clear()
        lastCheckTime = AppUtils.getPreference(0L, "com.talvelor.appslocker.SHORT_EXIT_PERIODE") as Long
        val restoredText = AppUtils.sharedPreferences.getString("application_list", "")
        // The !! throws if getString returns null. Each entry is stored as its own key and value,
        // so duplicates collapse.
        val str = e_2.t0(restoredText!!, arrayOf(";"))
        for (mValue in str.toTypedArray()) {
            applicationList.put(mValue, mValue)
        }
        // قراءة وضع المستخدم الذي تم اختياره
        var userSelectMode: String? = null
        try {
            userSelectMode = AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode") as String?
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // تحديد الوضع الافتراضي بناءً على اختيار المستخدم (Default أو غيره)
        defaultLockMode = userSelectMode == null || userSelectMode == "0"
    }
    /**
     * Updates the field, the shared copy and the preference together, so a new monitor restores
     * the value in init.
     */
    fun setLastLockedApp(packageName: String) {
        lastLockedApp = packageName
        Companion.lastLockedAppShared = packageName
        AppUtils.putPreference(packageName, "com.talvelor.appslocker.LAST_LOCKED_APP")
    }
    fun setLastRunningApp(packageName: String) {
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
        updateLastLockedApp("")
        if (applicationList.containsKey(lastRunningApp)) {
            lockApp(lastRunningApp)
        }
    }
}
