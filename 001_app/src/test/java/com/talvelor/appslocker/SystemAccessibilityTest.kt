/*
 * Drives AccessibilityEventsReader in the order the system uses. It creates the service, calls its
 * protected onServiceConnected by reflection, then feeds window events and app broadcasts and
 * watches which lock screens, services and notifications follow. connect() installs a launchable
 * locked package and saves the lock list before creating the service. Every broadcast is followed
 * by idling the main looper, so registered receivers have run before assertions. The Connection
 * shadow keeps whatever service info the service sets, so its list of watched packages can be read
 * back.
 */
package com.talvelor.appslocker

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import app.password.PasswordUtils
import app.util.AppUtils
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.service.AccessibilityEventsReader
import com.talvelor.appslocker.service.LockService
import dialogs.LockInfoDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.util.ReflectionHelpers
import utils.AccessibilityManagerService

/** The accessibility service, bound as Android binds it (created, then connected). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemAccessibilityTest.Connection::class])
class SystemAccessibilityTest {
    /** What Android's connection keeps for a bound service: its service info. */
    @Implements(AccessibilityService::class)
    class Connection : ShadowAccessibilityService() {
        /**
         * Starts as an empty AccessibilityServiceInfo. Whatever setServiceInfo stores is what
         * getServiceInfo returns, so assertions see the packages the service chose to watch.
         */
        private var info = AccessibilityServiceInfo()
        @Implementation protected fun getServiceInfo() = info
        @Implementation protected fun setServiceInfo(value: AccessibilityServiceInfo) { info = value }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locked = "com.bank"
    private lateinit var controller: ServiceController<AccessibilityEventsReader>

    /**
     * Registers a package with the shadow package manager. Only launchable packages get a
     * MAIN/LAUNCHER activity, which is the difference the watched-package test depends on.
     */
    private fun install(pkg: String, launchable: Boolean) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        if (launchable) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun connect(): AccessibilityEventsReader {
        install(locked, true)
        // Each package name in the lock list is followed by ';', so one locked package is
        // "com.bank;". commit() writes synchronously, before the service is created.
        AppUtils.sharedPreferences.edit().putString("application_list", "$locked;").commit()
        controller = Robolectric.buildService(AccessibilityEventsReader::class.java).create()
        val service = controller.get()
        // onServiceConnected is protected, so it is called by reflection, after create(), in the
        // order the system binds a service.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Runs whatever the connection posted to the main looper before the test sends any events.
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /**
     * Only the event type and package name are set; nothing else on the event is relied on.
     */
    private fun window(service: AccessibilityEventsReader, pkg: String) =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    /** The package the lock screen was started for, or null when none was started. */
    private fun lockScreen(): String? {
        // nextStartedActivity removes the intent it returns. Each lock screen is therefore seen
        // once, and the next call returns null unless another activity was started.
        val intent = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(LockDelegate::class.java.name, intent.component!!.className)
        return intent.getStringExtra("com.talvelor.appslocker.activities.locked package name")
    }

    private fun broadcast(action: String, pkg: String? = null) {
        // With no pkg given, the extra is stored as null.
        app.sendBroadcast(Intent(action).putExtra("com.talvelor.appslocker.extra.package.name", pkg))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lockedAppComingUpBringsUpLockScreen() {
        val service = connect()
        window(service, locked)
        assertEquals(locked, lockScreen())
        window(service, "com.free")
        // A package missing from the lock list starts nothing, and the service does not stop
        // itself.
        assertNull(lockScreen())
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectLimitsEventsToLaunchableAppsAndInstallers() {
        // The installer has no launcher activity but must still be watched. The library, also
        // without one, must not be.
        install("com.android.packageinstaller", false)
        install("com.example.library", false)
        val service = connect()
        val watched = service.serviceInfo.packageNames.toList()
        assertTrue(watched.containsAll(listOf(locked, "com.android.packageinstaller")))
        assertFalse(watched.contains("com.example.library"))
        // The app's own package is left out of the watched list.
        assertFalse(watched.contains(app.packageName))

        install("com.new.app", true)
        // APP_INSTALL makes the service rebuild its watched list, which then includes the newly
        // installed launchable package.
        broadcast("com.talvelor.appslocker.APP_INSTALL")
        assertTrue(service.serviceInfo.packageNames.contains("com.new.app"))
    }

    @Test
    fun broadcastsSteerTheService() {
        val service = connect()
        // com.free is not locked yet, so this window starts no lock screen.
        window(service, "com.free")
        // settings_changed: a newly locked package is locked from then on
        AppUtils.sharedPreferences.edit().putString("application_list", "$locked;com.free;").commit()
        // settings_changed makes the service reread the saved list. The next com.free window then
        // brings up the lock screen.
        broadcast("com.talvelor.appslocker.settings_changed")
        window(service, "com.free")
        assertEquals("com.free", lockScreen())
        // passed the lock screen: let through while it stays in front, locked again after another app
        broadcast("com.talvelor.appslocker.applicationpassedtest", "com.free")
        window(service, "com.free")
        assertNull(lockScreen())
        window(service, "com.launcher")
        window(service, "com.free")
        assertEquals("com.free", lockScreen())
        broadcast("com.talvelor.appslocker.applicationpassedtest", "com.free")
        // screen off: no reaction; screen on: the app in front is locked again
        broadcast(Intent.ACTION_SCREEN_OFF)
        window(service, locked)
        assertNull(lockScreen())
        broadcast(Intent.ACTION_SCREEN_ON)
        assertEquals("com.free", lockScreen())

        // STOP_LOCK_SERVICE makes the service stop itself.
        broadcast("com.code.appsLocker.STOP_LOCK_SERVICE")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // once destroyed, the lock service takes over
        shadowOf(app).clearStartedServices()
        controller.destroy()
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun runningNotificationOpensLockScreenUntilForegroundStops() {
        val service = connect()
        // The service runs in the foreground. The content intent of its notification opens
        // LockDelegate with ACTION_MAIN.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LockDelegate::class.java.name, open.component!!.className)
        assertEquals(Intent.ACTION_MAIN, open.action)

        // STOP_FORGROUND takes the service out of the foreground without stopping it.
        broadcast("com.code.appsLocker.STOP_FORGROUND")
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun mainScreenSeesTheServiceWhenEnabled() {
        // flattenToString gives the package/class form that Settings.Secure uses for enabled
        // services, with entries separated by ':'.
        val component = ComponentName(app, AccessibilityEventsReader::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Svc")
        // A list holding only another app's service does not count. The check passes once this
        // component appears among the ':'-separated entries.
        assertFalse(AccessibilityManagerService.isAccessibilityServiceRunning(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Svc:$component")
        AppUtils.putPreference(PasswordUtils.hash("1234"), "com.talvelor.appslocker.password")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // With a password saved and the service enabled, MainActivity shows
        // LockInfoDialogFragment, tagged with its class name.
        assertNotNull(main.supportFragmentManager.findFragmentByTag(LockInfoDialogFragment::class.java.name))
    }
}
