/*
 * Robolectric tests of the main screen: tab and pager syncing, the drawer's items, the permissions
 * dialog shown on resume, the rate prompt's counters and the update flow. Device is shared by both
 * test classes. It installs packages into the shadow package manager, starts MainActivity as a
 * launcher start and runs the paused main looper by hand. Tests that need the app treated as
 * store-installed call installedByStore before any MainActivity is built, because that is when
 * MyApp.appReady is read.
 */
package com.talvelor.appslocker

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.MyApp
import com.talvelor.appslocker.service.AccessibilityEventsReader
import app.appslist.AppsListFragment
import app.status.AppStatus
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The test device: launchable apps, the two installers (not launchable) and a service-only package. */
object Device {
    /**
     * A getter, so each access returns the application of the test now running instead of keeping
     * one value in the singleton.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registers a PackageInfo with a label and an icon. Only launchable packages also get an
     * activity named "<pkg>.Main" whose filter has MAIN, LAUNCHER and DEFAULT, so launcher-intent
     * queries find them. For example, "com.example.notes" gets "com.example.notes.Main".
     */
    fun install(pkg: String, label: String, launchable: Boolean, icon: Int = android.R.drawable.sym_def_app_icon) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = label; this.icon = icon
            }
        })
        if (launchable) {
            val activity = ComponentName(pkg, "$pkg.Main")
            // The shadow package manager has to know the activity before an intent filter can be
            // attached to it.
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }

    /**
     * Installs seven packages. Four are launchable (Settings, Play Store, Notes, Camera) and three
     * are not (the two installers and Sync service).
     */
    fun installApps() {
        install("com.android.settings", "Settings", true)
        install("com.android.vending", "Play Store", true)
        install("com.google.android.packageinstaller", "Package installer", false)
        install("com.android.packageinstaller", "Installer", false)
        install("com.example.notes", "Notes", true)
        install("com.example.camera", "Camera", true)
        install("com.example.sync", "Sync service", false)
    }

    /** This app as the Play Store installed it: MyApp.onCreate then finds it ready. */
    fun installedByStore() {
        // The call is deprecated, hence the suppression. It records the store package as this
        // app's installer so that AppStatus.isReady can see it.
        @Suppress("DEPRECATION")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // MyApp.onCreate has already run before the test body, so readiness is computed again
        // here. The assert checks that this installer alone is enough.
        MyApp.appReady = AppStatus.isReady(app)
        assertTrue(MyApp.appReady)
    }

    /** MainActivity as LockBaseActivity.goToMain starts it. */
    fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)).setup()

    /**
     * Runs every task already due on the main looper without moving the clock, so anything posted
     * with a delay stays queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The list's row at [position], laid out so that its view exists. */
    fun row(list: AppsListFragment, position: Int): View {
        // A zero spec measures with no constraint, and the layout gives 480 by 4000 pixels. That
        // lets the RecyclerView bind the rows that fit; a row outside that area would have no view
        // holder and the !! would throw.
        list.mRecyclerView.measure(0, 0); list.mRecyclerView.layout(0, 0, 480, 4000)
        return list.mRecyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper until [done]: Dispatchers.IO uses real threads, Picasso waits for the clock. */
    fun waitFor(done: () -> Boolean) {
        // Each round moves the clock 10 ms, runs what became due, checks, then sleeps 10 ms so
        // background threads can post their results. After 1000 rounds, about 10 s of simulated
        // time, the wait fails.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); if (done()) return; Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = Device.app

    @Test
    fun tabsSwitchThePagerAndTheDrawerOpensItsItems() {
        // Must come before startMain, because the activity reads readiness while it is created.
        Device.installedByStore()
        val controller = Device.startMain()
        val main = controller.get()
        assertEquals(app.getString(R.string.app_name), main.supportActionBar!!.title)
        // The cast expects the factory to return the fake here. No update was made available, so
        // no flow may have started.
        assertFalse((AppUpdateManagerFactory.create(app) as FakeAppUpdateManager).isUpdateFlowStarted)
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val pager = main.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, tabs.tabCount)
        // Tab and pager are checked in both directions: selecting a tab moves the pager, and
        // moving the pager selects the tab.
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertEquals(0, tabs.selectedTabPosition)

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        fun tap(id: Int) {
            // Opened without animation, so the drawer is fully open before the menu item is
            // checked and triggered.
            drawer.openDrawer(Gravity.START, false)
            assertTrue(menu.findItem(id).isVisible)
            menu.performIdentifierAction(id, 0)
            // The frames that slide the drawer shut (nothing draws them here).
            repeat(30) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            // Proves the item's handler closed the drawer and not only showed its screen.
            assertFalse(drawer.isDrawerOpen(Gravity.START))
        }
        tap(R.id.action_about)
        val about = main.supportFragmentManager.findFragmentByTag("aboutDialogFragment") as DialogFragment
        assertEquals("Version 1.32", about.dialog!!.findViewById<TextView>(R.id.version).text.toString())
        tap(R.id.action_faq)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("faqDialog"))
        tap(R.id.action_disclaimer)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("deviceAdminDisclosureDialogFragment"))

        // The privacy policy and the store page open only once an app that shows them is installed.
        shadowOf(app).checkActivities(true)
        // Clears earlier starts so the null check below sees only what the tap itself started.
        shadowOf(main).clearNextStartedActivities()
        for ((item, page) in listOf(R.id.action_privacy_policy to "https://privacy-policy.example/home",
                R.id.rate_now to "market://details?id=com.talvelor.appslocker")) {
            tap(item)
            // With activity checking on, an intent nobody resolves is not recorded. The item must
            // start nothing and not crash when no app can handle the page.
            assertNull(shadowOf(main).nextStartedActivity)
            val view = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page))
            // Registers a viewer for exactly this URI, so the second tap resolves and is recorded.
            shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.example.viewer"; name = "Viewer" }
            })
            tap(item)
            assertEquals(view.data, shadowOf(main).nextStartedActivity.data)
        }
        // Leaving for those screens does not finish the main screen.
        controller.pause()
        assertFalse(main.isFinishing)
    }

    @Test
    fun resumeAsksForMissingPermissionsOrExplainsTheAccessibilityLock() {
        // No installedByStore here. By the test's own assert, usage access and notifications start
        // out granted and drawing over apps does not.
        val controller = Device.startMain()
        val main = controller.get()
        // The dialog's visible rows.
        fun rows() = listOf(R.id.usageAccessPermissionLayout, R.id.drawOverAppsPermission, R.id.notificationsPermissionLayout)
            .filter { main.permissionsDialog!!.dialog!!.findViewById<View>(it).visibility == View.VISIBLE }
        // A button leaves for its settings screen; the user comes back after [meanwhile].
        fun tapAndReturn(button: Int, meanwhile: () -> Unit = {}): Intent? {
            // Clicks a dialog button and checks the dialog was dismissed and that pausing did not
            // finish the screen. It then changes device state while away and resumes, which lets
            // the activity check permissions again. It returns the activity the button started, or
            // null.
            main.permissionsDialog!!.dialog!!.findViewById<View>(button).performClick()
            Device.idle()
            assertNull(main.supportFragmentManager.findFragmentByTag("PermissionsDialog"))
            controller.pause()
            assertFalse(main.isFinishing) // the settings screen is no reason to exit (PermissionEvent)
            meanwhile()
            controller.resume()
            Device.idle()
            return shadowOf(main).nextStartedActivity
        }
        // Usage access and notifications granted: only drawing over apps is asked for.
        assertEquals(listOf(R.id.drawOverAppsPermission), rows())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // While the user is away, usage access and notifications are revoked, so on return all
        // three rows are shown.
        val overlay = tapAndReturn(R.id.drawOverAppsPermissionButton) {
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
            notifications.setNotificationsEnabled(false)
        }!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay screen is opened for this app's own package.
        assertEquals("package:com.talvelor.appslocker", overlay.dataString)
        assertEquals(3, rows().size)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, tapAndReturn(R.id.grantUsagePermissionButton)!!.action)
        // The notifications button starts no activity; it requests the runtime permission, checked
        // next.
        tapAndReturn(R.id.notificationsPermissionButton)
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // Cancel closes the dialog; without a PermissionEvent, leaving the main screen finishes it.
        (main.permissionsDialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("PermissionsDialog"))
        // The user left from the dialog's Cancel, not from a permission button, so this pause
        // finishes the activity.
        controller.pause()
        assertTrue(main.isFinishing)

        // With the accessibility service on, usage access and overlay are not needed.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, AccessibilityEventsReader::class.java).flattenToString())
        // Notifications are granted and the accessibility service is enabled, so nothing is left
        // to ask. The fresh activity shows the lock info dialog, tagged by its class name.
        notifications.setNotificationsEnabled(true)
        val again = Device.startMain().get()
        Device.idle()
        assertNotNull(again.supportFragmentManager.findFragmentByTag(LockInfoDialogFragment::class.java.name))
        assertNull(again.supportFragmentManager.findFragmentByTag("PermissionsDialog"))
    }

    @Test
    fun ratePromptFollowsItsAppiraterCountersAndUpdateStartsTheUpdateFlow() {
        Device.installedByStore()
        // The rate counters live in a private preferences file named after the package plus
        // ".appirater".
        val rate = app.getSharedPreferences(app.packageName + ".appirater", 0)
        val title = app.getString(R.string.rate_title, app.getString(R.string.app_name))
        var prompt: AlertDialog? = null
        // Only onCreate runs. It picks the last showing AlertDialog with the rate title and
        // dismisses it, so the next launch's search cannot find a dialog that is already on
        // screen.
        fun launch(): Boolean { // the rate check runs in onCreate
            Robolectric.buildActivity(MainActivity::class.java).create()
            prompt = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).title == title }
            prompt?.dismiss()
            return prompt != null
        }
        // One day in milliseconds: 24 × 60 × 60 × 1000.
        val day = 86_400_000L
        // A new version restarts the counts.
        rate.edit().putInt("versioncode", 131).putLong("launch_count", 50).putLong("event_count", 20).commit()
        assertFalse(launch())
        assertEquals(1L, rate.getLong("launch_count", 0))
        assertEquals(0L, rate.getLong("event_count", -1))
        assertFalse(launch())
        assertFalse(launch()) // third launch, but the first was today
        // First launch moved six days back. Together with launch count 4, the prompt now shows.
        rate.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * day).commit()
        assertTrue(launch())
        assertEquals(4L, rate.getLong("launch_count", 0))
        // The neutral button records a reminder, so launch 5 that follows shows nothing.
        prompt!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() // later
        Device.idle()
        assertFalse(launch())
        // Reminder pressed four days ago, first launch back to now, events set to 10. Launch 6
        // shows the prompt, so the event count alone is enough once the reminder has passed.
        rate.edit().putLong("date_reminder_pressed", System.currentTimeMillis() - 4 * day)
            .putLong("date_firstlaunch", System.currentTimeMillis()).putLong("event_count", 10).commit()
        assertTrue(launch()) // by events, reminder over
        prompt!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        assertTrue(rate.getBoolean("rateclicked", false))
        assertFalse(launch())
        // Launches counted: 1, 2, 3, 4, 5, 6. The seventh, after rateclicked was set, leaves the
        // count at 6.
        assertEquals(6L, rate.getLong("launch_count", 0)) // nothing counted once rated

        // Not installed by a store: no rate item, no counting.
        MyApp.appReady = false
        // Cleared so that the empty check below shows that a launch while not ready writes
        // nothing.
        rate.edit().clear().commit()
        val update = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager
        // Makes the fake report an update with version code 133, which MainActivity reacts to
        // during creation.
        update.setUpdateAvailable(133)
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        Device.idle()
        assertFalse(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.rate_now).isVisible)
        assertTrue(rate.all.isEmpty())
        // An available update starts the immediate type of flow, not the flexible one.
        assertEquals(AppUpdateType.IMMEDIATE, update.typeForUpdateInProgress)
    }
}
