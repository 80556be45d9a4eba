/*
 * Bundles three coroutine bodies into one suspend-function object that can be passed as a
 * coroutine block, with invoke choosing the body by switchId and casting the untyped receiver to
 * the type that body needs. One body tears down an overlay window and its ad view and then stops
 * the service. Another polls the foreground package every 250 ms until the lock service
 * unregisters its receivers, and feeds each result to a decision chain run while holding the lock
 * monitor's lock. The last returns a DAO count. The receiver's runtime type must match the chosen
 * switchId, or the cast throws ClassCastException.
 */
package app.measurement

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.util.Log
import android.view.View
import app.lock.apps.AppListViewModel
import com.google.android.gms.ads.AdView
import com.talvelor.appslocker.service.LockService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import app.monitor.AppLockMonitor
import app.monitor.AppLockRecord
import app.lock.ui.OverlayService
import app.util.AppUtils
import java.util.Date
import java.util.TreeMap
import kotlin.coroutines.Continuation

// Runs one of several coroutine bodies, chosen by switchId, against its receiver.
class BackgroundTask(val receiver: Any, continuation: Continuation<*>?, val switchId: Int) :
    suspend (CoroutineScope) -> Any? {

    /**
     * Ids 4 and 5 discard their body's result and return Unit. Every other id, including 0, falls
     * to the else branch and returns the DAO count.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (switchId) {
            4 -> {
                stopOverlay(receiver as OverlayService)
                Unit
            }
            5 -> {
                monitorForeground(receiver as LockService)
                Unit
            }

            else -> loadInstalledApps(receiver as AppListViewModel)
        }
    }

    /**
     * The teardown runs in order: release the ad view, hide and detach the overlay, then stop the
     * service. A failure in either risky step is only printed, so the later steps still run.
     */
    suspend fun stopOverlay(service: OverlayService) {
        delay(20L)
        try {
            val adView: AdView? = service.adView
            if (adView != null) {
                adView.pause()
                adView.removeAllViews()
                adView.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // These lines sit outside both try blocks, so the view is hidden even when ad cleanup
        // threw.
        service.overlayView.background = null
        service.overlayView.clearFocus()
        service.overlayView.visibility = View.GONE

        try {
            // removeView throws if the view is not attached, for example when teardown runs a
            // second time. The catch keeps stopSelf reachable.
            service.windowManager.removeView(service.overlayView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        service.stopSelf()

    }


    /**
     * The flag is read once per tick, so after the service sets receiversUnregistered the loop can
     * run one more full pass before it exits.
     */
    suspend fun monitorForeground(service: LockService) {
        while (!service.receiversUnregistered) {
            val pkg = currentPackage(service)
            val lockManager = service.lockManager
            if (lockManager != null) {
                // Holding the monitor's lock keeps handleForeground's reads and updates together
                // for any other code that synchronizes on the same instance.
                synchronized(lockManager) {
                    handleForeground(lockManager, pkg)
                }
            }

            delay(250L)
        }
    }

    /**
     * Tries three sources in turn: AppUtils, then foreground events from the last ten minutes,
     * then the most recently used daily stats entry from the last four minutes. It returns an
     * empty string, never null, when all three find nothing.
     */
    private fun currentPackage(service: LockService): String {
        var pkg: String? = try {
            AppUtils.foregroundPackage()
        } catch (e: Exception) {
            AppUtils.foregroundPackage()
        }

        if (pkg == null || pkg.isEmpty()) {
            val ts = System.currentTimeMillis()
            var lastUsedPackage: String? = null

            val events = service.usageStatsManager.queryEvents(ts - 600000, ts)
            pkg = null
            // Events come oldest first, and only one candidate is kept. For example, A to front, B
            // to front, then B to back leaves null rather than A.
            while (events.hasNextEvent()) {
                val event = UsageEvents.Event()
                events.getNextEvent(event)
                val eventType = event.eventType
                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    pkg = event.packageName
                } else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && event.packageName == pkg) {
                    // The candidate went to the background again, so it is no longer in front.
                    pkg = null
                }
            }

            if (pkg == null) {
                Log.w("", "")
            }

            if (pkg == null) {
                val now = System.currentTimeMillis()
                val stats: List<UsageStats>? = service.usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    now - 240000,
                    now
                )
                if (stats != null) {
                    // Keyed by lastTimeUsed, so lastKey is the newest entry. Entries with equal
                    // timestamps overwrite each other, and the later one in the list wins.
                    val runningTask = TreeMap<Long, UsageStats?>()
                    for (usageStats in stats) {
                        runningTask[usageStats.lastTimeUsed] = usageStats
                    }
                    if (runningTask.isNotEmpty()) {
                        val app = runningTask[runningTask.lastKey()]
                        var event: Int
                        try {
                            // An IllegalAccessException is treated as event 0, which never equals
                            // MOVE_TO_FOREGROUND, so the newest entry is then ignored.
                            event = AppUtils.getLastEvent(app) as Int
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                            event = 0
                        }
                        if (event == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            lastUsedPackage = app!!.packageName
                        }
                    }
                }
                pkg = lastUsedPackage
            }

            if (pkg == null) {
                pkg = ""
            }
        }

        return pkg
    }


    /**
     * The branches are exclusive, and the first whose condition holds decides whether to record
     * the package as last running, mark it as last locked, or call lockApp. Most comparisons
     * ignore case.
     */
    private fun handleForeground(lockManager: AppLockMonitor, packageName: String) {
        Log.d("AppForeground", packageName)
        // This check runs before the branches. It creates a timestamped record for the shared
        // last-locked app once the user has moved away from that app, and only while no record
        // exists.
        if (packageName != AppLockMonitor.lastLockedAppShared && lockManager.applicationList.contains(AppLockMonitor.lastLockedAppShared) && lockManager.lastRecord == null) {
            lockManager.lastRecord = AppLockRecord(AppLockMonitor.lastLockedAppShared, Date().time)
        }
        // The app's own package only updates the last running app and never leads to a lock.
        if (packageName == lockManager.context.packageName) {
            lockManager.updateLastRunningApp(packageName)
            Log.d("RETURN 1", packageName)
        } else if (!packageName.equals(lockManager.lastRunningApp, ignoreCase = true)
            && lockManager.applicationList.contains(packageName) && lockManager.lastRunningApp.equals(
                lockManager.lastLockedApp,
                ignoreCase = true
            ) && !packageName.equals(
                "com.android.settings",
                ignoreCase = true
            ) && !packageName.equals(
                "com.android.vending", ignoreCase = true
            )
        ) {
            // Example: lastRunningApp and lastLockedApp are both "x", and the listed package "y"
            // comes to the front. Both fields become "y" without a lockApp call. The settings and
            // store packages never take this path.
            lockManager.updateLastLockedApp(packageName)
            lockManager.updateLastRunningApp(packageName)
            Log.d("RETURN 2", packageName)
        } else if (lockManager.lastRunningApp.equals(
                lockManager.context.packageName,
                ignoreCase = true
            ) && lockManager.applicationList.contains(packageName) && packageName.equals(lockManager.lastLockedApp, ignoreCase = true)
        ) {
            // Returning from this app to the listed package already recorded as last locked
            // re-marks it without locking.
            lockManager.updateLastLockedApp(packageName)
            lockManager.updateLastRunningApp(packageName)
            Log.d("RETURN 3", packageName)
        } else if (packageName.equals(lockManager.lastRunningApp, ignoreCase = true) && lockManager.lastRunningApp.equals(
                lockManager.lastLockedApp,
                ignoreCase = true
            ) && !lockManager.lastLockedApp.equals(
                packageName,
                ignoreCase = true
            )
        ) {
            lockManager.lockApp(packageName)
            Log.d("RETURN 4", packageName)
        } else if (lockManager.lastCheckTime > 0L && lockManager.applicationList.contains(packageName) && lockManager.pendingApps.containsKey(
                packageName
            )
        ) {
            // When a check time has been set and the package is waiting in pendingApps, it is
            // marked instead of locked.
            lockManager.updateLastLockedApp(packageName)
            lockManager.updateLastRunningApp(packageName)
            Log.d("RETURN 5", packageName)
        } else if (packageName == lockManager.lastRunningApp) {
            if (!lockManager.lastLockedApp.equals(packageName, ignoreCase = true) && lockManager.applicationList.contains(packageName)) {
                // The same app is still in front, is listed, and is not the last one marked, so it
                // is locked.
                lockManager.lockApp(packageName)
            } else if (!packageName.equals(lockManager.lastRunningApp, ignoreCase = true)) {
                lockManager.updateLastRunningApp(packageName)
            }
            Log.d("RETURN 6", packageName)
        } else if (lockManager.applicationList.contains(packageName)) {
            // Any listed package that reaches this point is locked.
            lockManager.lockApp(packageName)
        } else if (!packageName.equals(lockManager.lastRunningApp, ignoreCase = true)) {
            // Unlisted packages only update the last running app, and only when it changed.
            lockManager.updateLastRunningApp(packageName)
        }
    }


    /**
     * Whatever count() returns becomes the coroutine's result through invoke's else branch.
     */
    suspend fun loadInstalledApps(viewModel: AppListViewModel): Any? {
        return viewModel.appDao.count()

    }
}
