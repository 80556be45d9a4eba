// Stand-in for Play in-app updates (com.google.android.play:app-update, not linked here): what the
// update client reports about the installed app.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo(
    private val availableVersionCode: Int,
    private val updateAvailability: Int,
) {
    fun availableVersionCode() = availableVersionCode
    fun updateAvailability() = updateAvailability

    /** Both flows are allowed whenever an update is available. */
    fun isUpdateTypeAllowed(appUpdateType: Int) =
        updateAvailability == UpdateAvailability.UPDATE_AVAILABLE &&
            (appUpdateType == AppUpdateType.IMMEDIATE || appUpdateType == AppUpdateType.FLEXIBLE)
}
