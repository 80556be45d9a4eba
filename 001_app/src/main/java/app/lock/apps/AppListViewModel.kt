package app.lock.apps

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import app.util.AppUtils

import app.delegates.RoleDelegate


import androidx.room.withTransaction
import org.greenrobot.eventbus.EventBus

import app.db.AppInfoDaoImpl
import app.db.AppInfoWriter

import app.model.AppInfo
import app.model.AppLockChangedEvent
import com.talvelor.appslocker.service.LockService

class AppListViewModel(application: Application) : AndroidViewModel(application) {
    private val appRepository = RoleDelegate(24)

    // The DAO behind the repository, for the lock toggle's row update
    val appDao get() = appRepository.target as AppInfoDaoImpl

    // Room-tracked LiveData over the AppInfo table
    val installedApps: LiveData<List<AppInfo>> = (appRepository.target as AppInfoDaoImpl).getAll()

    /**
     * Sets an app's lock state (1 means locked), stores it,
     * then posts a change event.
     */
    suspend fun setAppLocked(appInfo: AppInfo, lockState: Int) {
        // Any value other than 1, such as 0 or 2, unlocks.
        appInfo.isLocked = (lockState == 1)
        appRepository.write(appInfo)
        // Posted only after the store call returns, so listeners see the new state.
        EventBus.getDefault().post(AppLockChangedEvent())
        // The accessibility service's monitor hears of it by the settings broadcast, as PatternTask sends it.
        val context = getApplication<Application>()
        context.sendBroadcast(Intent(LockService.ACTION_SETTINGS_CHANGED).setPackage(context.packageName))
    }

    suspend fun doLoadApps(forceRefresh: Boolean) {
        // 1) Count the apps already stored
        val storedAppCount = (appRepository.target as AppInfoDaoImpl).count()
        val context = getApplication<Application>()
        val packageManager = context.packageManager
        AppUtils.getPreference(false, "com.talvelor.appslocker.DATA_LOADED")

        // 2) If apps are stored and no refresh is pending or forced, just exit
        if (AppUtils.getPreference(false, "com.talvelor.appslocker.SHOULD_REFRESH_APPS") == false && !forceRefresh && storedAppCount > 1L) {
            // Exits only when no refresh is pending, none is forced and more than one row is
            // stored. With 0 or 1 rows a reload always runs.
            return
        }

        // 3) Build a list of apps
        val installedPackages = packageManager.getInstalledPackages(0)

        try {
            // Suspending DB write before the inserts
            (appRepository.target as AppInfoDaoImpl).db.withTransaction { (appRepository.target as AppInfoDaoImpl).deleteAll() }

            // Insert each AppInfo into DB
            for (pkg in installedPackages) {
                // Skip packages without a launch intent, except the package installers
                val intent = packageManager.getLaunchIntentForPackage(pkg.packageName)
                // Packages without a launch intent are skipped, except the two installer packages,
                // which stay listed.
                if (intent == null
                    && !(pkg.packageName == "com.android.packageinstaller")
                    && !(pkg.packageName == "com.google.android.packageinstaller")) {
                    continue
                }
                // Skip this app itself
                if ((pkg.packageName == context.packageName)) {
                    // This app's own package is never listed.
                    continue
                }

                val appInfo = AppInfo(pkg.packageName, "", false, false)
                appInfo.isImportant = (pkg.packageName == "com.android.settings")
                        || (pkg.packageName == "com.android.vending")
                        || (pkg.packageName == "com.android.packageinstaller")
                        || (pkg.packageName == "com.google.android.packageinstaller")

                // Check if locked from preferences
                appInfo.isLocked = AppUtils.sharedPreferences
                    .getBoolean(pkg.packageName, false)
                // If applicationInfo is null, the label becomes the text "null".
                appInfo.label = pkg.applicationInfo?.loadLabel(packageManager).toString()

                // Insert into DB
                val dao = appRepository.target as AppInfoDaoImpl
                dao.db.withTransaction { AppInfoWriter(dao, appInfo, 1)(dao.db.openHelper.writableDatabase) }
            }

            // Mark that data is loaded & no refresh needed
            AppUtils.putPreference(true, "com.talvelor.appslocker.DATA_LOADED")
            AppUtils.putPreference(false, "com.talvelor.appslocker.SHOULD_REFRESH_APPS")

        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing DATA_LOADED and setting SHOULD_REFRESH_APPS means the next call reloads
            // even when rows are stored.
            AppUtils.putPreference(false, "com.talvelor.appslocker.DATA_LOADED")
            AppUtils.putPreference(true, "com.talvelor.appslocker.SHOULD_REFRESH_APPS")
        }
    }
}
