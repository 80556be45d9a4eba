/*
 * Robolectric tests of the settings tab, the second tab of MainActivity, using Device from the
 * main screen tests and AppUtils preferences. They check that locking-mode radios write the stored
 * mode and change which lock service an already running AccessibilityEventsReader starts. They
 * also check that the change-password dialog rejects bad input before saving, and that a picked
 * theme colour is stored and MainActivity restarts in it.
 */
package com.talvelor.appslocker

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.password.PasswordUtils
import app.util.AppUtils
import com.google.android.material.tabs.TabLayout
import com.talvelor.appslocker.activities.LockPatternActivity
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.talvelor.appslocker.activities.lock.LockScreenService
import com.talvelor.appslocker.service.AccessibilityEventsReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private val app = Device.app
    /**
     * Read on each access, with "0" when unset. The tests pair pin with "0", pattern with "1" and
     * fingerprint with "2".
     */
    private val mode get() = AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode")

    /**
     * With no intent it starts MainActivity as a launcher would. With the restart intent it builds
     * from that instead. Either way it selects tab 1 and runs the looper so the tab's views exist.
     */
    private fun openSettings(intent: Intent? = null): MainActivity {
        val main = (if (intent == null) Device.startMain()
            else Robolectric.buildActivity(MainActivity::class.java, intent).setup()).get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        Device.idle()
        return main
    }

    /**
     * Throws if no fragment has the tag or its dialog is not an AlertDialog.
     */
    private fun dialog(main: MainActivity, tag: String) =
        (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    @Test
    fun lockingModeReachesTheRunningMonitor() {
        Device.installApps()
        ShadowSettings.setCanDrawOverlays(true)
        // The lock list is stored as semicolon-terminated package names; only Notes is locked
        // here.
        AppUtils.putPreference("com.example.notes;", "application_list")
        // The monitor is created directly and fed events by hand; the system does not bind it.
        val monitor = Robolectric.buildService(AccessibilityEventsReader::class.java).create().get()
        fun notesComesUp(): String {
            // Clears earlier starts so nextStartedService is the one this event caused.
            shadowOf(app).clearStartedServices()
            monitor.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.notes"
            })
            return shadowOf(app).nextStartedService.component!!.className
        }
        val main = openSettings()
        assertTrue(main.findViewById<RadioButton>(R.id.mode_pin).isChecked)

        // No pattern yet: choosing pattern opens its creation (as "set pattern" does) and keeps the mode.
        main.findViewById<View>(R.id.mode_pattern).performClick()
        main.findViewById<View>(R.id.set_pattern).performClick()
        // Two starts in order: one from the pattern radio and one from "set pattern". Both must
        // open pattern creation.
        for (create in listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)) {
            assertEquals(LockPatternActivity::class.java.name, create.component!!.className)
            assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.action)
        }
        // With no pattern stored, the mode stays pin. exitOnPause stays false, so leaving for
        // pattern creation does not finish the screen.
        assertEquals("0", mode)
        assertFalse(main.exitOnPause)

        // With a pattern stored, choosing pattern now changes the mode.
        AppUtils.putPreference("0123", "com.talvelor.appslocker.locking_pattern")
        main.findViewById<View>(R.id.mode_pin).performClick()
        main.findViewById<View>(R.id.mode_pattern).performClick()
        Device.idle()
        assertEquals("1", mode)
        // The same monitor instance now starts the pattern lock service, so it reads the mode on
        // each event and needs no restart.
        assertEquals(LockScreenPatternService::class.java.name, notesComesUp())
        main.findViewById<View>(R.id.mode_fingerprint).performClick()
        assertEquals("2", mode)
        main.findViewById<View>(R.id.mode_pin).performClick()
        Device.idle()
        assertEquals("0", mode)
        assertEquals(LockScreenService::class.java.name, notesComesUp())

        // The boolean preferences, and the mode, as stored.
        main.findViewById<View>(R.id.switch_pattern_visible).performClick()
        // The stored value is read with a default of true, so false shows the click was written.
        assertEquals(false, AppUtils.getPreference(true, "com.talvelor.appslocker.LOCK_PATTERN_VISIBILITY"))
        // The mode is written directly. The fresh activity must show every switch and radio from
        // storage, not from the previous screen.
        AppUtils.putPreference("1", "com.talvelor.appslocker.Locking_mode")
        val again = openSettings()
        assertFalse(again.findViewById<CompoundButton>(R.id.switch_pattern_visible).isChecked)
        assertTrue(again.findViewById<CompoundButton>(R.id.switch_lock_service).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.mode_pattern).isChecked)
    }

    @Test
    fun changePasswordChecksItsFields() {
        // Current password stored as a hash. The failed submissions below must leave it, and the
        // empty hint, unchanged.
        AppUtils.putPreference(PasswordUtils.hash("1111"), "com.talvelor.appslocker.password")
        val main = openSettings()
        main.findViewById<View>(R.id.change_password).performClick()
        Device.idle()
        val change = dialog(main, "changePasswordDialog")
        // Fills all three fields, presses the positive button and returns the message of the
        // newest AlertDialog, which is where each outcome is reported.
        fun submit(password: String, confirm: String, hint: String = ""): String {
            change.findViewById<EditText>(R.id.password_editfield).setText(password)
            change.findViewById<EditText>(R.id.re_password).setText(confirm)
            change.findViewById<EditText>(R.id.hint_password).setText(hint)
            change.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        }
        // Three digits are rejected; four, as in "4321" below, are accepted.
        assertEquals(app.getString(R.string.enter_valid_pass), submit("123", "123"))
        assertEquals(app.getString(R.string.re_enter_pass), submit("1234", ""))
        assertEquals(app.getString(R.string.pass_not_identical), submit("1234", "1235", "wrong hint"))
        assertTrue(PasswordUtils.verify("1111", AppUtils.getPreference("", "com.talvelor.appslocker.password") as String))
        assertEquals("", AppUtils.getPreference("", "com.talvelor.appslocker.password_hint"))
        // Errors keep the change dialog open; only a successful save closes it.
        assertTrue(change.isShowing)
        assertEquals(app.getString(R.string.pass_saved), submit("4321", "4321", "my hint"))
        assertTrue(PasswordUtils.verify("4321", AppUtils.getPreference("", "com.talvelor.appslocker.password") as String))
        assertEquals("my hint", AppUtils.getPreference("", "com.talvelor.appslocker.password_hint"))
        assertFalse(change.isShowing)
    }

    @Test
    fun pickedColourRestartsTheMainScreenInThatTheme() {
        val main = openSettings()
        main.findViewById<View>(R.id.theme_color).performClick()
        Device.idle()
        val picker = dialog(main, "colorPickerDialog")
        val grid = picker.findViewById<GridView>(R.id.colors_picker_grid)
        // Exact 480 by 800 specs make the GridView create its cell views, so a cell can be
        // clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 800)
        // The fourth cell, index 3, maps to theme id 3 and the colour theme_color_3 checked below.
        grid.getChildAt(3).performClick()
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        val colour = app.getColor(R.color.theme_color_3)
        assertEquals(colour, AppUtils.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_COLOR"))
        assertEquals(3, AppUtils.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID"))
        // Confirming finishes the current screen and starts MainActivity again, which is how the
        // new theme takes effect.
        assertTrue(main.isFinishing)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        val themed = openSettings(restart)
        // The status bar uses the dark variant of the picked colour, while toolbar and tabs use
        // the colour itself.
        assertEquals(app.getColor(R.color.theme_color_3_dark), themed.window.statusBarColor)
        assertEquals(colour, (themed.findViewById<Toolbar>(R.id.main_activity_toolbar).background as ColorDrawable).color)
        assertEquals(colour, (themed.findViewById<TabLayout>(R.id.tab_layout).background as ColorDrawable).color)
    }
}
