// Stand-in for Play in-app updates' testing client (com.google.android.play:app-update, not linked
// here): no update is available until setUpdateAvailable is called; starting an update flow only
// records it (there is no Play Store to hand it to).
package com.google.android.play.core.appupdate.testing

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.UpdateAvailability

class FakeAppUpdateManager(val context: Context) : AppUpdateManager {
    private var availableVersionCode = 0
    private var updateAvailable = false

    /** The type of the last update flow started, or null while none was started. */
    var typeForUpdateInProgress: Int? = null
        private set

    fun setUpdateAvailable(availableVersionCode: Int) {
        this.availableVersionCode = availableVersionCode
        updateAvailable = true
    }

    val isUpdateFlowStarted: Boolean get() = typeForUpdateInProgress != null

    override val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forResult(
            AppUpdateInfo(
                availableVersionCode,
                if (updateAvailable) UpdateAvailability.UPDATE_AVAILABLE else UpdateAvailability.UPDATE_NOT_AVAILABLE
            )
        )

    override fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) return false
        typeForUpdateInProgress = appUpdateType
        return true
    }
}
