/*
 * Starts AppLockerActivity and SetFirstPasswordActivity by explicit intent and drives them through
 * their views, menus and dialogs, checking what they write to shared preferences. appLocker()
 * registers the apps provider before each launch and idles the main looper afterwards, so
 * fragments and posted work exist when assertions run. App pages are AppsListFragment instances
 * told apart by fragmentType, and their contents are checked through Device.waitFor conditions.
 * The password helpers type digits by clicking keypad buttons into whichever field has focus.
 */
package com.talvelor.appslocker

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.appslist.AppsListFragment
import app.password.PasswordUtils
import app.model.AppInfo
import app.util.AppUtils
import com.talvelor.appslocker.activities.AppLockerActivity
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.settings.SetFirstPasswordActivity
import com.talvelor.appslocker.model.AppsContentProvider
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

/** The earlier version's two screens, started by explicit intent. */
@RunWith(RobolectricTestRunner::class)
class SystemOldScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppUtils.sharedPreferences
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * created=true stops after onCreate. Otherwise setup() runs through resume and lays out the
     * views.
     */
    private fun appLocker(created: Boolean = false): AppLockerActivity {
        Robolectric.setupContentProvider(AppsContentProvider::class.java, AppsContentProvider.contentUri.authority)
        val controller = Robolectric.buildActivity(AppLockerActivity::class.java, Intent(app, AppLockerActivity::class.java))
        return (if (created) controller.create() else controller.setup()).get().also { idle() }
    }

    private fun AppLockerActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun appLockerFirstRunPagesAndRecoveryCode() {
        val screen = appLocker()
        // The first launch saves defaults: a default answer, short exit turned on, the package
        // installer in the lock list, and a recovery code.
        assertEquals("Open Sesame", prefs.getString("com.talvelor.appslocker.DEFAULT_ANSWERDEFAULT_ANSWER", null))
        assertTrue(prefs.getBoolean("com.talvelor.appslocker.SHORT_EXIT_ENABLED", false))
        assertTrue(prefs.getString("application_list", "")!!.split(";").contains("com.android.packageinstaller"))
        val code = prefs.getInt("com.talvelor.appslocker.RECOVERY_CODE", -1)
        // The code fits in eight decimal digits, so the dialog text is matched with %08d. For
        // example, 4217 is shown as 00004217.
        assertTrue(code in 0..99_999_999)

        val pager = screen.findViewById<ViewPager>(R.id.pager)
        assertEquals(listOf("Unlocked", "Locked"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })

        // the recovery code shows until its OK is pressed
        val recovery = screen.dialog("recoveryCodeDialogFragment")!!.dialog as AlertDialog
        assertTrue(shadowOf(recovery).message.contains(String.format("%08d", code)))
        // Pressing OK dismisses the recovery dialog. The second launch below then shows no
        // recovery dialog.
        recovery.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()

        // A changed default answer survives a second launch, and the recovery code stays the same,
        // so neither is overwritten by the first-run defaults.
        prefs.edit().putString("com.talvelor.appslocker.DEFAULT_ANSWERDEFAULT_ANSWER", "mine").commit()
        val again = appLocker()
        assertEquals("mine", prefs.getString("com.talvelor.appslocker.DEFAULT_ANSWERDEFAULT_ANSWER", null))
        assertEquals(code, prefs.getInt("com.talvelor.appslocker.RECOVERY_CODE", -1))
        assertNull(again.dialog("recoveryCodeDialogFragment"))
    }

    private fun AppLockerActivity.page(type: Int) =
        supportFragmentManager.fragments.filterIsInstance<AppsListFragment>().single { it.fragmentType == type }

    /**
     * Only AppInfo items are counted, and names are sorted so that the order on screen does not
     * matter.
     */
    private fun AppsListFragment.names() = items.filterIsInstance<AppInfo>().map { it.appName }.sorted()

    @Test
    fun appLockerPagesSplitUnlockedAndLockedAppsAndFollowTheScreensSearch() {
        Device.install("com.example.mail", "Mail", true)
        Device.install("com.example.maps", "Maps", true)
        Device.install("com.example.bank", "Bank", true)
        // A true boolean stored under the package name marks Bank as locked, as the locked page's
        // contents confirm.
        prefs.edit().putBoolean("com.example.bank", true).commit()
        val screen = appLocker()
        // Type 2 is the unlocked page and type 1 the locked page, as the expected names show.
        val unlocked = screen.page(2)
        val locked = screen.page(1)
        Device.waitFor { unlocked.names() == listOf("Mail", "Maps") && locked.names() == listOf("Bank") }

        // a tap locks Mail: it moves to the locked page
        Device.row(unlocked, unlocked.items.indexOfFirst { it is AppInfo && it.appName == "Mail" }).performClick()
        Device.waitFor { unlocked.names() == listOf("Maps") && locked.names() == listOf("Bank", "Mail") }

        // the screen's one search field filters both pages by name
        val menu = screen.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        // Exactly one search item in the toolbar menu, and both pages follow it.
        assertEquals(1, (0 until menu.size()).count { menu.getItem(it).itemId == R.id.action_search })
        val search = menu.findItem(R.id.action_search).also { it.expandActionView() }.actionView as SearchView
        // Filtering happens without submitting the query. "ma" leaves Maps on the unlocked page
        // and Mail on the locked page, and Bank is filtered out.
        search.setQuery("ma", false)
        idle()
        assertEquals(listOf("Maps"), unlocked.names())
        assertEquals(listOf("Mail"), locked.names())
    }

    @Test
    fun appLockerSwitchesMenuAndClose() {
        val screen = appLocker()
        val local = LocalBroadcastManager.getInstance(app)
        // Each click turns its switch's preference on. The reads default to false, so true can
        // only come from the click.
        screen.findViewById<TextView>(R.id.bluetooth_lock_switch).performClick()
        screen.findViewById<TextView>(R.id.wifi_lock_switch).performClick()
        assertTrue(prefs.getBoolean("com.talvelor.appslocker.BLUETHOOTH_LOCK", false))
        assertTrue(prefs.getBoolean("com.talvelor.appslocker.WIFI_LOCK", false))

        // FAQ and About open dialog fragments, found by tag after idling. Settings starts
        // MainActivity.
        shadowOf(screen).clickMenuItem(R.id.action_faq)
        shadowOf(screen).clickMenuItem(R.id.action_about)
        idle()
        assertNotNull(screen.dialog("faqDialog"))
        assertNotNull(screen.dialog("aboutDialogFragment"))
        shadowOf(screen).clickMenuItem(R.id.action_settings)
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(screen).nextStartedActivity.component)

        // The close action travels through LocalBroadcastManager, not the system, and finishes the
        // screen.
        local.sendBroadcast(Intent("com.talvelor.appslocker.closeActivity"))
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun appLockerWithEmptyProviderLoadsTheApps() {
        // With both flags removed, the screen loads the apps itself, and DATA_LOADED turns true
        // once the loading is done.
        prefs.edit().remove("com.talvelor.appslocker.SHOULD_REFRESH_APPS").remove("com.talvelor.appslocker.DATA_LOADED").commit()
        appLocker(created = true) // only created: the list pages (which load the apps too) are not laid out
        // Polls up to 200 times at 25 ms, about 5 s. The main looper is idled on each round so
        // posted results are delivered.
        for (i in 0 until 200) {
            if (prefs.getBoolean("com.talvelor.appslocker.DATA_LOADED", false)) break
            Thread.sleep(25)
            idle()
        }
        assertTrue(prefs.getBoolean("com.talvelor.appslocker.DATA_LOADED", false))
    }

    private fun firstPassword(action: String?) =
        Robolectric.buildActivity(SetFirstPasswordActivity::class.java, Intent(app, SetFirstPasswordActivity::class.java).setAction(action))
            .setup().visible().get()

    private fun SetFirstPasswordActivity.type(keys: String) = keys.forEach {
        // Digit keys have ids but1 to but9, looked up by name, while the 0 key's id is zero.
        findViewById<TextView>(if (it == '0') R.id.zero else resources.getIdentifier("but$it", "id", packageName)).performClick()
    }

    /**
     * Keypad presses go to the focused field, so focus is moved before each entry.
     */
    private fun SetFirstPasswordActivity.enter(first: String, second: String) {
        findViewById<TextView>(R.id.passowrd1).requestFocus()
        type(first)
        findViewById<TextView>(R.id.passowrd).requestFocus()
        type(second)
        findViewById<TextView>(R.id.ok).performClick()
    }

    @Test
    fun firstPasswordKeypadSavesTwoIdenticalEntries() {
        val screen = firstPassword(Intent.ACTION_MAIN)
        screen.enter("1290", "1290")
        // The password is stored as a hash, so it is checked with PasswordUtils.verify rather than
        // compared with the text.
        assertTrue(PasswordUtils.verify("1290", prefs.getString("com.talvelor.appslocker.password", null)!!))
        assertTrue(screen.isFinishing)
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(screen).nextStartedActivity.component)
    }

    @Test
    fun firstPasswordRejectsShortOrDifferentEntries() {
        val screen = firstPassword(null)
        val first = screen.findViewById<TextView>(R.id.passowrd1)
        val second = screen.findViewById<TextView>(R.id.passowrd)
        first.requestFocus()
        screen.type("98")
        // clear empties the focused field.
        screen.findViewById<TextView>(R.id.clear).performClick()
        assertEquals("", first.text.toString())

        screen.enter("123", "123")
        // Three digits is too short, so the error goes on the first field. Four equal digits are
        // accepted, as the previous test's 1290 shows.
        assertEquals(screen.getText(R.string.enter_valid_pass), first.error)
        first.text = ""
        second.text = ""
        // Four differing digits pass the length check but mark the second field. Nothing is saved
        // and the screen stays open.
        screen.enter("1234", "1235")
        assertNull(first.error)
        assertEquals(screen.getText(R.string.pass_not_identical), second.error)
        assertFalse(prefs.contains("com.talvelor.appslocker.password"))
        assertFalse(screen.isFinishing)
    }
}
