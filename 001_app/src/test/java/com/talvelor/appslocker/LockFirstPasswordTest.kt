/*
 * Robolectric tests of SetFirstPasswordActivity, a two-step stepper in which a PIN is entered and
 * then confirmed. The tests drive the keypad by clicking its button views and measure the entry by
 * counting the dots in password_layout. They check the saved password through PasswordUtils.verify
 * and the toasts and animations shown when an entry is refused. They also check that the step and
 * the first PIN survive recreation, and when the usage-access dialog is added.
 */
package com.talvelor.appslocker

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.appslist.UsageAccessDialogFragment
import app.password.PasswordUtils
import app.util.AppUtils
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.fragments.SetFirstPasswordActivity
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
import org.robolectric.shadows.ShadowToast

/** The first-password setup as the lock screen opens it when no PIN is saved. */
@RunWith(RobolectricTestRunner::class)
class LockFirstPasswordTest {
    /**
     * Read on each use, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(): ActivityController<SetFirstPasswordActivity> =
        Robolectric.buildActivity(SetFirstPasswordActivity::class.java,
            Intent(app, SetFirstPasswordActivity::class.java).setAction(Intent.ACTION_MAIN)).setup()

    /** The page of step [position], as the stepper's pager keeps it. */
    private fun step(activity: SetFirstPasswordActivity, position: Int): View =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:2131296642:$position")!!.requireView()

    /**
     * Clicks each id in order on the page, as a user tapping the keypad would.
     */
    private fun type(page: View, vararg ids: Int) = ids.forEach { page.findViewById<View>(it).performClick() }

    private fun dots(page: View) = page.findViewById<ViewGroup>(R.id.password_layout).childCount
    private fun hint(page: View) = page.findViewById<TextView>(R.id.hint).text.toString()
    /**
     * The PIN 1230: buttons 1, 2, 3 and then zero, the value later checked with
     * PasswordUtils.verify.
     */
    private val pin = intArrayOf(R.id.but1, R.id.but2, R.id.but3, R.id.buttonZero)

    @Test
    fun pinEnteredTwiceIsSavedAndOpensMainScreen() {
        val activity = start().get()
        val first = step(activity, 0)
        assertEquals(app.getString(R.string.create_first_pass), hint(first))
        // OK on the first step moves the stepper to position 1, the confirm step.
        type(first, *pin, R.id.ok)
        assertEquals(1, activity.stepperLayout.currentStepPosition)
        val second = step(activity, 1)
        assertEquals(app.getString(R.string.confirm_pass), hint(second))
        type(second, *pin, R.id.ok)

        // The preference holds an encoded form rather than the digits, so the check goes through
        // verify instead of string equality.
        assertTrue(PasswordUtils.verify("1230", AppUtils.getPreference("0", "com.talvelor.appslocker.password") as String))
        assertTrue(activity.isFinishing)
        // Started with ACTION_MAIN, a successful setup opens MainActivity with ACTION_MAIN and
        // finishes this screen.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.ACTION_MAIN, next.action)
    }

    @Test
    fun shortPinAndMismatchAreRefused() {
        val activity = start().get()
        val first = step(activity, 0)
        // Four digits and then clear leave three dots, so clear removes only the last digit.
        type(first, R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.clear)
        assertEquals(3, dots(first))
        // Three digits are too few: a toast, an animation on the dots and no change of step.
        type(first, R.id.ok)
        assertEquals(app.getString(R.string.enter_valid_pass), ShadowToast.getTextOfLatestToast())
        assertNotNull(first.findViewById<View>(R.id.password_layout).animation)
        assertEquals(0, activity.stepperLayout.currentStepPosition)

        // A fourth digit makes 1234, which is accepted; the confirm step is then given 4321, which
        // differs.
        type(first, R.id.but4, R.id.ok)
        val second = step(activity, 1)
        type(second, R.id.but4, R.id.but3, R.id.but2, R.id.but1, R.id.ok)
        assertEquals(app.getString(R.string.pass_not_identical), ShadowToast.getTextOfLatestToast())
        assertNotNull(second.findViewById<View>(R.id.hint).animation)
        // On a mismatch nothing is saved, so the password still reads as the default passed here.
        assertEquals("0", AppUtils.getPreference("0", "com.talvelor.appslocker.password"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun stepAndFirstPinSurviveRecreation() {
        val controller = start()
        type(step(controller.get(), 0), *pin, R.id.ok)
        // recreate rebuilds the activity from its saved state; the stepper must stay on the
        // confirm step and still hold the first PIN, otherwise the confirmation below could not
        // match.
        val activity = controller.recreate().get()
        assertEquals(1, activity.stepperLayout.currentStepPosition)
        type(step(activity, 1), *pin, R.id.ok)
        assertTrue(PasswordUtils.verify("1230", AppUtils.getPreference("0", "com.talvelor.appslocker.password") as String))
    }

    @Test
    fun usageAccessDialogOnlyWhenNoStatsAndNoSettingsScreen() {
        val dialogTag = UsageAccessDialogFragment::class.java.name
        // With no activity resolving the usage-access settings intent, the dialog is added under
        // its class name as the tag.
        assertNotNull(start().get().supportFragmentManager.findFragmentByTag(dialogTag))

        val settings = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "UsageAccess" }
        }
        // Once a settings activity resolves that intent, a fresh start adds no dialog.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings)
        assertNull(start().get().supportFragmentManager.findFragmentByTag(dialogTag))
    }
}
