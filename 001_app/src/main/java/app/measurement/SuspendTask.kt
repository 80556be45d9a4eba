package app.measurement

import app.model.AppInfo
import app.lock.apps.AppListViewModel
import app.util.AppUtils
import java.util.ArrayList

/**
 * Coroutine body shared by several suspending tasks; [caseId] selects which one runs.
 * Some tasks take their receiver from the invocation value instead of [receiver].
 */
class SuspendTask(
    private var receiver: Any?,
    private val argument: Any?,
    private val caseId: Int,
) : suspend (Any?) -> Unit {


    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(value: Any?) {
        // Cases 2, 4, 12, 13, 14 and 15 read the invocation value. The others use receiver or
        // argument. Any caseId outside 0 to 16 reaches the last branch.
        when (caseId) {
            else -> updateApplicationList(receiver as AppInfo, argument as AppListViewModel)
        }
    }

    private suspend fun updateApplicationList(app: AppInfo, viewModel: AppListViewModel): Any? {
        val name = app.packageName
        // Not locked means this call locks the app. The locked branch below unlocks it.
        if (!app.isLocked) {
            // A missing key reads as an empty list.
            val appStr = AppUtils.sharedPreferences.getString("application_list", "")!!
            val entries = appStr.split(";").toTypedArray()
            var found = false
            for (element in entries) {
                if (element == name) {
                    found = true
                    break
                }
            }
            // If the name is already listed, preferences and applyLockState are left alone. The
            // app is still marked locked and saved.
            if (!found) {
                // The stored list ends with ";", so its last entry is the empty slot for the new name
                entries[entries.size - 1] = name
                val sb = StringBuilder()
                for (element in entries) {
                    sb.append(element)
                    sb.append(";")
                }
                AppUtils.sharedPreferences.edit().putString("application_list", sb.toString()).apply()
                AppUtils.sharedPreferences.edit().putBoolean(name, true).apply()
                viewModel.setAppLocked(app, 1)
            }
            app.isLocked = true
            viewModel.appDao.update(app)
            return Unit
        }
        val appStr = AppUtils.sharedPreferences.getString("application_list", "")!!
        val entries = appStr.split(";").toTypedArray()
        val result = ArrayList<String>()
        for (entry in entries) {
            // Every entry matching name is dropped, not only the first, and so is the empty one
            // after the last ";".
            if (entry != name && entry.isNotEmpty()) { result.add(entry) }
        }
        val newApps = result.toTypedArray()
        val sb = StringBuilder()
        for (element in newApps) {
            sb.append(element)
            sb.append(";")
        }
        AppUtils.sharedPreferences.edit().putString("application_list", sb.toString()).apply()
        AppUtils.sharedPreferences.edit().putBoolean(name, false).apply()
        viewModel.setAppLocked(app, 0)
        app.isLocked = false
        viewModel.appDao.update(app)
        return Unit
    }
}
