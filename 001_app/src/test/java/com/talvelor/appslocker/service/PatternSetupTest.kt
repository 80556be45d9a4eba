/*
 * Robolectric tests run LockPatternActivity in its create, compare and verify actions. A drawn
 * pattern goes to PatternTask off the main thread, so the helpers idle the main looper and poll
 * the info text or isFinishing until its result lands. The create test follows the draw, confirm
 * and redraw steps, then checks what gets saved and the switch to pattern mode. Compare checks a
 * drawing against the saved SHA-1, and verify checks it against the pattern passed in the intent.
 */
package com.talvelor.appslocker.service

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.util.AppUtils
import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.LockPatternActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** LockPatternActivity (opened from the settings tab) with PatternTask behind it. */
@RunWith(RobolectricTestRunner::class)
class PatternSetupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    /**
     * SHA-1 of cells 0, 1, 2, 5 from LockPatternUtils; the value the create flow should save and
     * the compare flow checks against.
     */
    private val sha = LockPatternUtils.patternToSha1(listOf(0, 1, 2, 5).map { LockPatternView.Cell.of(it) })

    /**
     * setup() runs the activity through create, start and resume; only verify passes a pattern
     * extra.
     */
    private fun open(action: String, pattern: ArrayList<LockPatternView.Cell>? = null): LockPatternActivity {
        val intent = Intent(app, LockPatternActivity::class.java).setAction(action)
        if (pattern != null) intent.putParcelableArrayListExtra(LockPatternActivity.EXTRA_PATTERN, pattern)
        return Robolectric.buildActivity(LockPatternActivity::class.java, intent).setup().get()
    }

    private fun LockPatternActivity.info() = infoText.text.toString()

    /** Waits (bounded) for PatternTask, which works off the main thread. */
    private fun LockPatternActivity.awaitInfo(res: Int) {
        // Idles the main looper so PatternTask's posted result runs, up to 200 tries 10 ms apart;
        // the final assertEquals reports the last text on timeout.
        repeat(200) {
            main.idle()
            if (info() == getString(res)) return
            Thread.sleep(10)
        }
        assertEquals(getString(res), info())
    }

    /**
     * Idles only until isFinishing turns true and fails nothing itself; callers then assert the
     * result code.
     */
    private fun LockPatternActivity.awaitFinish() = repeat(200) { if (!isFinishing) { main.idle(); Thread.sleep(10) } }

    /**
     * "0" is returned when no locking mode has been saved.
     */
    private fun mode() = AppUtils.getPreference("0", "com.talvelor.appslocker.Locking_mode")

    @Test
    fun createdPatternIsSavedAndSwitchesToPatternMode() {
        val setup = open(LockPatternActivity.ACTION_CREATE_PATTERN)
        // Confirm stays disabled until a long enough pattern is recorded.
        assertFalse(setup.confirmButton.isEnabled)
        draw(setup.patternView, 0, 1, 2, 5)
        setup.awaitInfo(R.string.alp_msg_pattern_recorded)
        assertTrue(setup.confirmButton.isEnabled)

        // Confirm moves to the redraw step, where the second drawing must match the first.
        setup.confirmButton.performClick()
        assertEquals(setup.getString(R.string.alp_msg_redraw_pattern_to_confirm), setup.info())
        draw(setup.patternView, 0, 1, 2, 5)
        setup.awaitFinish()
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertEquals(sha, AppUtils.getPreference("", "com.talvelor.appslocker.locking_pattern"))
        assertEquals("1", mode())
        // Besides saving, the activity broadcasts that settings changed.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == LockService.ACTION_SETTINGS_CHANGED })
    }

    @Test
    fun shortOrDifferentPatternIsRefused() {
        val setup = open(LockPatternActivity.ACTION_CREATE_PATTERN)
        // Three dots are fewer than the four needed, so the drawing is refused and shown as wrong.
        draw(setup.patternView, 0, 1, 2)
        assertEquals(setup.getString(R.string.alp_msg_connect_4dots), setup.info())
        assertEquals(LockPatternView.DisplayMode.Wrong, setup.patternView.getDisplayMode())
        // After a second the wrong drawing is cleared and the first prompt returns.
        main.idleFor(Duration.ofSeconds(1))
        assertTrue(setup.patternView.getPattern().isEmpty())
        assertEquals(setup.getString(R.string.alp_msg_draw_an_unlock_pattern), setup.info())
        assertFalse(setup.confirmButton.isEnabled)

        draw(setup.patternView, 0, 1, 2, 5)
        setup.awaitInfo(R.string.alp_msg_pattern_recorded)
        setup.confirmButton.performClick()
        // A different four-dot redraw fails confirmation; the activity stays open and neither the
        // pattern nor the mode is stored.
        draw(setup.patternView, 6, 7, 8, 5)
        setup.awaitInfo(R.string.alp_msg_try_again)
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(setup.getString(R.string.alp_msg_redraw_pattern_to_confirm), setup.info())
        assertFalse(setup.isFinishing)
        assertEquals("", AppUtils.getPreference("", "com.talvelor.appslocker.locking_pattern"))
        assertEquals("0", mode())
    }

    @Test
    fun compareAndVerifyCheckTheSavedPattern() {
        AppUtils.putPreference(sha, "com.talvelor.appslocker.locking_pattern")
        val compare = open(LockPatternActivity.ACTION_COMPARE_PATTERN)
        // A three-dot attempt gives try again and leaves the activity open.
        draw(compare.patternView, 0, 1, 2)
        compare.awaitInfo(R.string.alp_msg_try_again)
        assertFalse(compare.isFinishing)
        draw(compare.patternView, 0, 1, 2, 5)
        compare.awaitFinish()
        assertEquals(Activity.RESULT_OK, shadowOf(compare).resultCode)

        val shown = arrayListOf(0, 1, 2, 5).mapTo(ArrayList()) { LockPatternView.Cell.of(it) }
        // Verify shows the passed pattern animated, then finishes OK when the same cells are
        // drawn.
        val verify = open(LockPatternActivity.ACTION_VERIFY_PATTERN, shown)
        assertEquals(shown, verify.patternView.getPattern())
        assertEquals(LockPatternView.DisplayMode.Animate, verify.patternView.getDisplayMode())
        draw(verify.patternView, 0, 1, 2, 5)
        verify.awaitFinish()
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
    }
}
