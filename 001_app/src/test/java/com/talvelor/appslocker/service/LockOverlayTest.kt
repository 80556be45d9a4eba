/*
 * Tests the PIN, pattern and fingerprint overlays that AppLockMonitor starts for a locked package.
 * Before each test a PIN hash and the lock list are saved and drawing over other apps is allowed.
 * lockBank then saves a locking mode, asks the monitor to lock BANK and builds whichever overlay
 * service it started. An overlay counts as shown while its view is among the shadow window
 * manager's views. An unlock shows up as an ACTION_PASSED_TEST broadcast carrying the package
 * name. draw() feeds touches onto a LockPatternView grid.
 */
package com.talvelor.appslocker.service

import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.lock.ui.OverlayService
import app.monitor.AppLockMonitor
import app.password.PasswordUtils
import app.util.AppUtils
import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockFingerprintService
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.talvelor.appslocker.activities.lock.LockScreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Draws a pattern on the grid with the finger, cell by cell (ids 0..8). */
fun draw(view: LockPatternView, vararg cells: Int) {
    // Lays the grid out at 300x300 when it has no size yet, so touches land inside its cells.
    if (view.width == 0) view.layout(0, 0, 300, 300)
    val t = SystemClock.uptimeMillis()
    fun touch(action: Int, cell: Int) {
        // Cell centres sit at odd sixths of the size. Cell 5 is column 2, row 1, so x = 300/6*5 =
        // 250 and y = 300/6*3 = 150.
        val x = view.width / 6f * (cell % 3 * 2 + 1)
        val y = view.height / 6f * (cell / 3 * 2 + 1)
        // All touches share the timestamp t as both down time and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }
    touch(MotionEvent.ACTION_DOWN, cells.first())
    for (cell in cells.drop(1)) touch(MotionEvent.ACTION_MOVE, cell)
    // The UP event at the last cell completes the pattern.
    touch(MotionEvent.ACTION_UP, cells.last())
}

/** The lock overlays drawn over a locked app. */
@RunWith(RobolectricTestRunner::class)
class LockOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun lockTheBank() {
        AppUtils.putPreference(PasswordUtils.hash("1234"), "com.talvelor.appslocker.password")
        AppUtils.putPreference(BANK, "application_list")
        ShadowSettings.setCanDrawOverlays(true)
        // Clears services started while the app was created, so nextStartedService in lockBank
        // returns the overlay.
        shadowOf(app).clearStartedServices()
    }

    /** The overlay service AppLockMonitor starts for the bank in this mode, running. */
    private fun <T : OverlayService> lockBank(mode: String, type: Class<T>): T {
        // In these tests, mode "0" leads to LockScreenService, "1" to LockScreenPatternService and
        // "2" to LockFingerprintService.
        AppUtils.putPreference(mode, "com.talvelor.appslocker.Locking_mode")
        AppLockMonitor(app).lockApp(BANK)
        return Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    /**
     * The shadow window manager lists the views currently added. A removed overlay drops out of
     * that list.
     */
    private fun shown(service: OverlayService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views.contains(service.overlayView)

    private fun passed() = shadowOf(app).broadcastIntents.filter { it.action == LockService.ACTION_PASSED_TEST }

    @Test
    fun wrongPinKeepsTheOverlayAndBackGoesHome() {
        val pin = lockBank("0", LockScreenService::class.java)
        assertTrue(shown(pin))
        val root = pin.requireRootView()
        // Nines, clear, eight, then OK never enter 1234, so the entry is rejected. The field and
        // the entered digits are then emptied.
        for (id in intArrayOf(R.id.but9, R.id.but9, R.id.but9, R.id.clear, R.id.but8, R.id.ok)) {
            root.findViewById<View>(id).performClick()
        }
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast())
        assertEquals("", root.findViewById<TextView>(R.id.pinText).text.toString())
        assertEquals("", pin.enteredDigits.toString())
        main.idleFor(Duration.ofMillis(50))
        assertTrue(shown(pin))

        // Back, sent as a down/up pair, starts the home screen, removes the overlay and stops the
        // service without any passed broadcast.
        pin.overlayView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        pin.overlayView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        main.idleFor(Duration.ofMillis(50))
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(shown(pin))
        assertTrue(shadowOf(pin).isStoppedBySelf)
        assertTrue(passed().isEmpty())
    }

    /** Waits (bounded) for the pattern check, which runs off the main thread. */
    private fun awaitCheck(done: () -> Boolean) {
        // At most 200 rounds of 50 ms looper time plus a 10 ms sleep. It returns early once done
        // and returns silently on timeout, so the caller's next assertion decides.
        repeat(200) {
            main.idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun patternOverlayOpensOnTheSavedPatternOnly() {
        // The saved pattern is the SHA-1 of cells 0, 1, 2, 5: the whole top row, then down to the
        // middle of the right column.
        AppUtils.putPreference(LockPatternUtils.patternToSha1(listOf(0, 1, 2, 5).map { LockPatternView.Cell.of(it) }),
            "com.talvelor.appslocker.locking_pattern")
        val lock = lockBank("1", LockScreenPatternService::class.java)
        assertTrue(shown(lock))
        val grid = lock.patternView!!

        // Cells 0, 3, 6, 7 differ from the saved pattern. The grid shows Wrong, and after a second
        // it clears and the prompt returns.
        draw(grid, 0, 3, 6, 7)
        awaitCheck { grid.getDisplayMode() == LockPatternView.DisplayMode.Wrong }
        assertEquals(app.getString(R.string.alp_msg_try_again), lock.messageText!!.text.toString())
        main.idleFor(Duration.ofSeconds(1))
        assertTrue(grid.getPattern().isEmpty())
        assertEquals(app.getString(R.string.alp_msg_draw_pattern_to_unlock), lock.messageText!!.text.toString())
        assertTrue(shown(lock))

        draw(grid, 0, 1, 2, 5)
        awaitCheck { !shown(lock) }
        assertTrue(shadowOf(lock).isStoppedBySelf)
        assertEquals(BANK, passed().single().getStringExtra(LockService.EXTRA_PACKAGE_NAME))
    }

    @Test
    fun fingerprintOverlayOpensOnARecognisedFinger() {
        // The faked hardware and enrolled finger let the overlay take its fingerprint path.
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setHasEnrolledFingerprints(true)
        }
        val lock = lockBank("2", LockFingerprintService::class.java)
        assertTrue(shown(lock))
        main.idleFor(Duration.ofMillis(500))
        assertEquals(app.getString(R.string.fingerprint_hint), lock.fingerPrintStatusTextView.text.toString())

        // What the sensor reports to the overlay's callback (Robolectric has no Android key store
        // for the authentication to start with).
        val sensor = lock.fingerprintManager!!
        // A lockout error shows its text, and the overlay stays.
        sensor.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts")
        assertEquals("Too many attempts", lock.fingerPrintStatusTextView.text.toString())
        main.idleFor(Duration.ofMillis(50))
        assertTrue(shown(lock))

        // Success, even with a null result, removes the overlay and sends exactly one passed
        // broadcast for BANK.
        sensor.onAuthenticationSucceeded(null)
        main.idleFor(Duration.ofMillis(50))
        assertFalse(shown(lock))
        assertEquals(BANK, passed().single().getStringExtra(LockService.EXTRA_PACKAGE_NAME))

        // A tap on the fingerprint area of another lock switches to the PIN overlay.
        val other = lockBank("2", LockFingerprintService::class.java)
        // Tapping the fingerprint area starts LockScreenService for the same package and removes
        // this overlay. No second passed broadcast is sent.
        other.requireRootView().findViewById<View>(R.id.fingerPrintLayout).performClick()
        main.idleFor(Duration.ofMillis(50))
        val keypad = shadowOf(app).nextStartedService
        assertEquals(LockScreenService::class.java.name, keypad.component!!.className)
        assertEquals(BANK, keypad.getStringExtra(LOCKED_EXTRA))
        assertFalse(shown(other))
        assertEquals(1, passed().size)
    }
}
