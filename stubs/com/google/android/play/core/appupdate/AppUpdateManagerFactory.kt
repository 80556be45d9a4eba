// Stand-in for Play in-app updates (com.google.android.play:app-update, not linked here). There is no
// Play Store on this host, so the update client is the FakeAppUpdateManager stand-in, one per
// application (a new Application, as each Robolectric test has, gets a fresh one): it reports no update
// until a test calls setUpdateAvailable on it.
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager

object AppUpdateManagerFactory {
    private var manager: FakeAppUpdateManager? = null

    @JvmStatic
    @Synchronized
    fun create(context: Context): AppUpdateManager =
        manager?.takeIf { it.context === context.applicationContext }
            ?: FakeAppUpdateManager(context.applicationContext).also { manager = it }
}
