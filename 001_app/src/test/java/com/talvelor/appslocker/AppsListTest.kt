/*
 * Robolectric tests of the apps-list tab. Installed apps are listed under headers, and a tap on a
 * row toggles the app's lock in the database, in the preferences and in both lock monitors. Search
 * filters the rows by name, swipe-to-refresh reloads them, and a later start reuses the stored
 * rows unless SHOULD_REFRESH_APPS is set. The helpers read the list back as row titles, find a row
 * view by its title and read which resource the lock icon was made from.
 */
package com.talvelor.appslocker

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.appslist.AppsListFragment
import app.model.AppInfo
import app.model.HeaderItem
import app.util.AppUtils
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.data.AppsDataBase
import com.talvelor.appslocker.service.AccessibilityEventsReader
import com.talvelor.appslocker.service.LockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsListTest {
    private val app = Device.app

    /**
     * Starts MainActivity, takes its single AppsListFragment and waits until the list's items are
     * filled before returning it.
     */
    private fun openAppsList(): AppsListFragment {
        val main = Device.startMain().get()
        val list = main.supportFragmentManager.fragments.filterIsInstance<AppsListFragment>().single()
        Device.waitFor { list.items.isNotEmpty() }
        return list
    }

    /** The rows as the user reads them: header titles, app names, "-" for the spacer. */
    private fun rows(list: AppsListFragment) = list.items.map {
        when (it) {
            is HeaderItem -> app.getString(it.title)
            is AppInfo -> it.appName
            else -> "-"
        }
    }

    /**
     * Finds the row view by the position of its title in rows; a title that is not shown gives -1
     * as the position.
     */
    private fun row(list: AppsListFragment, name: String) = Device.row(list, rows(list).indexOf(name))

    /**
     * The resource the row's lock button drawable was created from: ic_lock when the app is
     * locked, ic_lock_open_variant when it is not.
     */
    private fun lockIcon(list: AppsListFragment, name: String) =
        shadowOf(row(list, name).findViewById<ImageView>(R.id.onOffButton).drawable).createdFromResId

    /**
     * Reads the isLocked column straight from the AppInfo table, so the test checks what was
     * stored and not only what is shown; a value of 1 means locked.
     */
    private fun storedLock(pkg: String) = AppsDataBase.instance!!
        .query("SELECT isLocked FROM AppInfo WHERE packageName = ?", arrayOf(pkg)).use { it.moveToFirst(); it.getInt(0) == 1 }

    @Test
    fun launchableAppsAreListedAndATapTogglesTheirLock() {
        Device.installApps()
        val lockService = Robolectric.buildService(LockService::class.java).create()
        val accessibility = Robolectric.buildService(AccessibilityEventsReader::class.java).create().get()
        val list = openAppsList()
        // This app and the service-only package are left out; the installers stay without a launcher.
        assertEquals(listOf("Recommended", "Settings", "Play Store", "Package installer", "Installer", "-",
            "All apps", "Notes", "Camera"), rows(list))
        val icon = row(list, "Notes").findViewById<ImageView>(R.id.app_icon_iv)
        Device.waitFor { icon.drawable.javaClass.simpleName == "PicassoDrawable" } // AppIconRequestHandler's bitmap
        assertEquals(R.drawable.ic_lock_open_variant, lockIcon(list, "Notes"))

        // The tap must reach three stores: the table row, a boolean preference under the package
        // name, and the application_list string with a trailing semicolon.
        row(list, "Notes").performClick()
        Device.waitFor { storedLock("com.example.notes") && lockIcon(list, "Notes") == R.drawable.ic_lock }
        val prefs = AppUtils.sharedPreferences
        assertTrue(prefs.getBoolean("com.example.notes", false))
        assertEquals("com.example.notes;", prefs.getString("application_list", null))
        // Both lock monitors now lock Notes when it comes up.
        assertTrue(lockService.get().lockManager!!.applicationList.containsKey("com.example.notes"))
        shadowOf(app).clearNextStartedActivities()
        // The window event is sent again on each wait round until some activity start is queued;
        // the start it produces must be the lock screen for Notes.
        Device.waitFor {
            accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.notes"
            })
            shadowOf(app).peekNextStartedActivity() != null
        }
        // The locked package travels to the lock screen as an extra, under the same key
        // LockScreenTest uses.
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(LockDelegate::class.java.name, lock.component!!.className)
        assertEquals("com.example.notes", lock.getStringExtra("com.talvelor.appslocker.activities.locked package name"))

        // A second tap unlocks the app, so the stored flag, the preference and the list entry must
        // all be cleared.
        row(list, "Notes").performClick()
        Device.waitFor { !storedLock("com.example.notes") && lockIcon(list, "Notes") == R.drawable.ic_lock_open_variant }
        assertFalse(prefs.getBoolean("com.example.notes", true))
        assertFalse(prefs.getString("application_list", null)!!.split(";").contains("com.example.notes"))
        // Destroys the service built above so that it does not outlive the test.
        lockService.destroy()
    }

    @Test
    fun appWithoutIconShowsTheFallbackIcon() {
        // icon = 0 installs the app without an icon; its row must still get a Picasso-loaded
        // drawable, the fallback icon.
        Device.install("com.example.blank", "Blank", true, icon = 0)
        val list = openAppsList()
        val icon = row(list, "Blank").findViewById<ImageView>(R.id.app_icon_iv)
        Device.waitFor { icon.drawable.javaClass.simpleName == "PicassoDrawable" }
    }

    @Test
    fun searchFiltersByNameAndRefreshesReloadTheInstalledApps() {
        Device.installApps()
        val list = openAppsList()
        val toolbar = list.requireActivity().findViewById<Toolbar>(R.id.main_activity_toolbar)
        val search = toolbar.menu.findItem(R.id.action_search).also { it.expandActionView() }.actionView as SearchView
        // Matching ignores case. "IN" keeps Settings, Package installer and Installer, so the
        // Recommended header and its spacer stay; the All apps header goes because none of its
        // rows match.
        search.setQuery("IN", false)
        assertEquals(listOf("Recommended", "Settings", "Package installer", "Installer", "-"), rows(list))
        // "no" keeps only Notes, so only the All apps header is left, with no spacer after it.
        search.setQuery("no", false)
        assertEquals(listOf("All apps", "Notes"), rows(list))
        search.setQuery("", false)
        // An empty query brings back all nine rows.
        assertEquals(9, rows(list).size)

        // Swipe to refresh reloads the table and ends the spinner.
        Device.install("com.example.maps", "Maps", true)
        val swipe = list.mSwipeRefreshLayout
        // The spinner is set by hand and the fragment's listener is taken from the private field
        // by reflection, because no swipe gesture is simulated.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Device.waitFor { "Maps" in rows(list) && !swipe.isRefreshing }
        assertEquals(View.GONE, list.progressBar.visibility)

        // A later start uses the stored rows, unless SHOULD_REFRESH_APPS asks for a reload.
        Device.install("com.example.radio", "Radio", true)
        // Radio was installed after the reload and the flag is not set, so this new start shows
        // the stored rows without it.
        assertFalse("Radio" in rows(openAppsList()))
        AppUtils.putPreference(true, "com.talvelor.appslocker.SHOULD_REFRESH_APPS")
        val reloaded = openAppsList()
        Device.waitFor { "Radio" in rows(reloaded) }
        // Read with a default of true, so a false value shows the flag was written back as cleared
        // once the reload ran.
        assertEquals(false, AppUtils.getPreference(true, "com.talvelor.appslocker.SHOULD_REFRESH_APPS"))
    }
}
