// Stand-in for Play in-app updates (com.google.android.play:app-update, not linked here): the update
// client's interface, with the members this app uses.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task

interface AppUpdateManager {
    val appUpdateInfo: Task<AppUpdateInfo>

    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean
}
