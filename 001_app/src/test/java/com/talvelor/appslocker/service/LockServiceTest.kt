/*
 * Robolectric tests drive LockService, AppLockMonitor and MyApp's WorkManager setup on a simulated
 * device. Foreground apps are faked as usage events. The service's loop runs on its own thread,
 * and the tests poll what it started while holding the monitor's lock. lockApp is also called
 * directly to check which lock screen each locking mode and overlay state picks, and when a
 * recently seen or unlocked app is let through. Before each test a PIN and a two-app lock list are
 * stored, and recorded service starts are cleared so each test sees only its own.
 */
package com.talvelor.appslocker.service

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.lock.ui.LockFlags
import app.monitor.AppLockMonitor
import app.monitor.AppLockRecord
import app.password.PasswordUtils
import app.util.AppUtils
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.lock.LockFingerprintService
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.talvelor.appslocker.activities.lock.LockScreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Intent extra key under which a lock screen receives the locked package name; the tests read it
 * back from each started lock intent.
 */
const val LOCKED_EXTRA = "com.talvelor.appslocker.activities.locked package name"
const val BANK = "com.example.bank"

/** LockService's loop finds the app in front and AppLockMonitor picks how to lock it. */
@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun lockTheBank() {
        AppUtils.putPreference(PasswordUtils.hash("1234"), "com.talvelor.appslocker.password")
        // Locked packages as one preference separated by semicolons; com.example.notes is left out
        // so appNotInTheListIsOnlyRecorded has an unlisted app.
        AppUtils.putPreference("$BANK;com.example.mail", "application_list")
        // Overlay permission on, so lockApp picks the overlay services rather than LockDelegate
        // unless a test turns it off.
        ShadowSettings.setCanDrawOverlays(true)
        // Clears starts recorded by earlier tests in the shared application, so peek and next
        // calls see only this test's.
        shadowOf(app).clearStartedServices()
    }

    /**
     * A MOVE_TO_FOREGROUND event stamped now makes pkg the newest foreground app the loop can read
     * from UsageStatsManager.
     */
    private fun inFront(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)

    /** Waits (bounded) for the loop's thread, reading what it wrote under the monitor's lock. */
    private fun <T> await(service: LockService, what: () -> T?): T? {
        // At most 200 tries 20 ms apart, about 4 seconds; on timeout it returns null and the
        // caller's !! fails the test.
        repeat(200) {
            // Holding the monitor's lock keeps the check from interleaving with a loop pass that
            // holds it; the first non-null result is returned.
            synchronized(service.lockManager!!) { what() }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /**
     * Entries under the AppForeground tag, which these tests take as the number of loop passes so
     * far.
     */
    private fun passes() = ShadowLog.getLogsForTag("AppForeground").size

    @Test
    fun lockServiceLocksTheAppInFrontUntilTheRightPin() {
        // The monitor's record of the last app it saw (kept in the preferences): the home screen.
        AppUtils.putPreference("com.android.launcher3", "com.talvelor.appslocker.LAST_RUNNING_APP")
        inFront(BANK)
        LockService.start(app)
        // Builds the service from the exact intent start() sent, then clears that start so the
        // next recorded one is the lock screen.
        val controller = Robolectric.buildService(LockService::class.java, shadowOf(app).nextStartedService)
        shadowOf(app).clearStartedServices()
        val service = controller.create().startCommand(0, 1).get()
        assertEquals(LockService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        // The bank's lock screen intent, started from the loop's thread.
        val lock = await(service) { shadowOf(app).peekNextStartedService() }!!
        assertEquals(LockScreenService::class.java.name, lock.component!!.className)
        assertEquals(BANK, lock.getStringExtra(LOCKED_EXTRA))

        // Pressing 1, 2, 3, 4 and OK enters the PIN whose hash lockTheBank stored.
        val overlay = Robolectric.buildService(LockScreenService::class.java, lock).create().startCommand(0, 1).get()
        for (id in intArrayOf(R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.ok)) {
            overlay.requireRootView().findViewById<View>(id).performClick()
        }
        // Lets the main-looper work posted by OK run, after which the overlay stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue(shadowOf(overlay).isStoppedBySelf)

        // The bank stays in front, unlocked: later passes of the loop start no lock screen.
        val seen = await(service) { shadowOf(app).clearStartedServices(); passes() }!!
        // Three more passes give the loop chances to lock the bank again before the check below.
        await(service) { (passes() > seen + 2).takeIf { it } }!!
        assertNull(synchronized(service.lockManager!!) { shadowOf(app).peekNextStartedService() })
        controller.destroy()
    }

    @Test
    fun accessibilityServiceStartingStopsTheLockService() {
        val controller = Robolectric.buildService(LockService::class.java).create()
        // Idling the main looper after creating the accessibility reader lets its posted work
        // reach the running LockService.
        Robolectric.buildService(AccessibilityEventsReader::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun appNotInTheListIsOnlyRecorded() {
        inFront("com.example.notes")
        val controller = Robolectric.buildService(LockService::class.java).create()
        val service = controller.get()
        assertEquals("com.example.notes", await(service) {
            // Polls the monitor's record until the loop has seen notes in front.
            service.lockManager!!.lastRunningApp.takeIf { it == "com.example.notes" }
        })
        assertNull(synchronized(service.lockManager!!) { shadowOf(app).peekNextStartedService() })
        controller.destroy()
    }

    /** The lock lockApp starts for the bank with this mode, or null. */
    private fun route(mode: String, overlay: Boolean = true, sensor: Boolean = false, pkg: String = BANK): Intent? {
        AppUtils.putPreference(mode, "com.talvelor.appslocker.Locking_mode")
        ShadowSettings.setCanDrawOverlays(overlay)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            // Hardware and enrolled fingerprints are set together, so sensor=true means a ready
            // sensor and false means none.
            setIsHardwareDetected(sensor)
            setHasEnrolledFingerprints(sensor)
        }
        AppLockMonitor(app).lockApp(pkg)
        // Each next call pops the recorded start, so successive route calls never see earlier
        // ones; an activity is checked first, which only the non-overlay path starts.
        return shadowOf(app).nextStartedActivity ?: shadowOf(app).nextStartedService
    }

    @Test
    fun lockAppRoutesByModeAndOverlayPermission() {
        val activity = route("0", overlay = false)!!
        assertEquals(LockDelegate::class.java.name, activity.component!!.className)
        assertEquals(BANK, activity.getStringExtra(LOCKED_EXTRA))
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(activity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertEquals(LockScreenService::class.java.name, route("0")!!.component!!.className)
        assertEquals(LockFingerprintService::class.java.name, route("2", sensor = true)!!.component!!.className)
        // Without a ready sensor the fingerprint mode falls back to the PIN overlay.
        assertEquals(LockScreenService::class.java.name, route("2", sensor = false)!!.component!!.className)
        // An empty package name starts nothing.
        assertNull(route("0", pkg = ""))

        // The stored pattern value reaches the pattern service as a char array extra, checked
        // below.
        AppUtils.putPreference("5f2b", "com.talvelor.appslocker.locking_pattern")
        val pattern = route("1")!!
        assertEquals(LockScreenPatternService::class.java.name, pattern.component!!.className)
        assertEquals(LockScreenPatternService.comparePatternAction, pattern.action)
        assertEquals("5f2b", String(pattern.getCharArrayExtra(LockScreenPatternService.patternExtra)!!))
        assertTrue(pattern.getBooleanExtra(LockScreenPatternService.shouldBackForHomeAction, false))
        assertEquals(BANK, pattern.getStringExtra(LOCKED_EXTRA))
    }

    @Test
    fun monitorDoesNotLockWhatWasJustLetThrough() {
        val monitor = AppLockMonitor(app)
        // Back within 300 ms of leaving the bank: let through and recorded as running and unlocked.
        monitor.lastRecord = AppLockRecord(BANK, System.currentTimeMillis())
        monitor.lockApp(BANK)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(BANK, monitor.lastRunningApp)
        assertEquals(BANK, monitor.lastLockedApp)
        // Cleared so the recent record stops letting the next calls through.
        monitor.lastRecord = null

        // Unlocked mail stays unlocked, also for a monitor restarted with the service.
        monitor.unlockPackage("com.example.mail")
        monitor.lockApp("com.example.mail")
        AppLockMonitor(app).lockApp("com.example.mail")
        assertNull(shadowOf(app).nextStartedService)

        // While the lock is suppressed, the app is only recorded as running.
        LockFlags.suppressLock = true
        try {
            monitor.lockApp(BANK)
        } finally {
            // Reset in finally because LockFlags is shared and would suppress locks in later
            // tests.
            LockFlags.suppressLock = false
        }
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(BANK, monitor.lastRunningApp)

        // Once another app was in front, mail is locked again.
        monitor.unlockPackage("com.example.mail")
        // A different app now counts as last running, which ends mail's unlock.
        monitor.updateLastRunningApp("com.android.launcher3")
        monitor.lockApp("com.example.mail")
        assertEquals(LockScreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun refreshWorkStartsTheLockServiceAgain() {
        // On a device androidx-startup sets WorkManager up before MyApp.onCreate; here the test does,
        // with its work run on the threads that start it, then MyApp starts again.
        val direct = java.util.concurrent.Executor { it.run() }
        // Direct executors run WorkManager's work on the calling thread, so enqueueing finishes
        // inside onCreate.
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(direct), true))
        try {
            // Runs MyApp's startup again, now with WorkManager available, which enqueues the
            // refresh work.
            app.onCreate()
            // single() fails unless exactly one work item carries the tag.
            val work = WorkManager.getInstance(app).getWorkInfosByTag("lock_service_refresh").get(5, TimeUnit.SECONDS).single()
            // WorkManager tags each request with its worker's class name.
            assertTrue(LockRefreshWorker::class.java.name in work.tags)
            shadowOf(app).clearStartedServices()
            // Idling the main looper runs what the refresh work posted there; the next recorded
            // start must then be LockService.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        } finally {
            WorkManagerImpl.setDelegate(null) // WorkManager is static: the next tests' MyApp runs without it again
        }
    }
}
