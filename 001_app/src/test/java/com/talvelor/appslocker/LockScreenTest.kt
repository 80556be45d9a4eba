/*
 * Robolectric tests of LockDelegate, the lock screen, in each mode the Locking_mode preference
 * selects: "0" PIN, "1" pattern and "2" fingerprint. Started from the launcher, a correct unlock
 * opens MainActivity. Started the way the lock monitor starts it, with the locked package as an
 * extra, it only finishes and broadcasts applicationpassedtest carrying that package. Patterns are
 * drawn with synthetic touch events and the sensor is driven through Robolectric's fingerprint
 * shadow. A test AndroidKeyStore provider is registered around each test so that key creation
 * works.
 */
package com.talvelor.appslocker

import android.content.Intent
import android.graphics.drawable.RippleDrawable
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.password.PasswordUtils
import app.util.AppUtils
import com.google.android.gms.ads.AdView
import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.views.LockButton
import events.LockStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The lock screen in PIN, pattern and fingerprint modes, and its keypad buttons. */
@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    /**
     * Read on each use, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow, used to run posted work and to move its clock forward.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * An intent shaped like the home launcher's, which carries no locked package.
     */
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    /** How the lock monitor opens the lock screen over a locked app: no action, the package as extra. */
    private val fromLockedApp get() = Intent(app, LockDelegate::class.java)
        .putExtra("com.talvelor.appslocker.activities.locked package name", "com.example.mail")

    /**
     * Added before each test so the fingerprint path can create its key, and removed by the
     * provider's name after each test.
     */
    @Before fun keyStore() { Security.addProvider(FakeAndroidKeyStore()) }
    @After fun noKeyStore() { Security.removeProvider("AndroidKeyStore") }

    /**
     * Writes under the app's prefix, so pref("Locking_mode", "0") sets
     * com.talvelor.appslocker.Locking_mode.
     */
    private fun pref(key: String, value: Any) = AppUtils.putPreference(value, "com.talvelor.appslocker.$key")
    /**
     * setup runs create, start and resume, and visible attaches the window so views get laid out
     * with real sizes, which draw depends on.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(LockDelegate::class.java, intent).setup().visible().get()
    private fun tap(a: LockDelegate, vararg ids: Int) = ids.forEach { a.findViewById<View>(it).performClick() }
    private fun dots(a: LockDelegate) = a.findViewById<ViewGroup>(R.id.password_layout).childCount
    /**
     * Pops the next started activity and gives its class name, or null when nothing was started.
     */
    private fun startedClass(a: LockDelegate) = shadowOf(a).nextStartedActivity?.component?.className

    private fun pinLock(intent: Intent): LockDelegate {
        // The PIN 1234 is stored through PasswordUtils.hash, the form the screen checks entries
        // against.
        pref("password", PasswordUtils.hash("1234")); pref("Locking_mode", "0")
        return start(intent)
    }

    @Test
    fun rightPinFromLauncherOpensMainScreen() {
        val lock = pinLock(launcher)
        val button = lock.findViewById<View>(R.id.but5)
        assertTrue(button is LockButton)
        // Keypad buttons are LockButton views that carry the ripple background.
        assertEquals(R.drawable.button_ripple, shadowOf(button.background).createdFromResId)
        tap(lock, R.id.but1, R.id.but2, R.id.but3, R.id.but4)
        // Each digit adds one dot.
        assertEquals(4, dots(lock))
        tap(lock, R.id.ok)
        assertTrue(lock.isFinishing)
        assertEquals(MainActivity::class.java.name, startedClass(lock))
    }

    @Test
    fun wrongPinIsRefusedThenRightPinStepsAsideForLockedApp() {
        val lock = pinLock(fromLockedApp)
        // 1235 followed by clear leaves 123, shown as three dots.
        tap(lock, R.id.but1, R.id.but2, R.id.but3, R.id.but5, R.id.clear)
        assertEquals(3, dots(lock))
        // Adding 9 makes 1239, which is wrong: a toast and an animation appear, the entry is
        // cleared to zero dots and the screen stays open.
        tap(lock, R.id.but9, R.id.ok)
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast())
        assertNotNull(lock.findViewById<View>(R.id.password_layout).animation)
        assertEquals(0, dots(lock))
        assertFalse(lock.isFinishing)

        tap(lock, R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.ok)
        assertTrue(lock.isFinishing)
        // Coming from a locked app nothing new is started; the screen finishes and a broadcast
        // carries the package name instead.
        assertNull(startedClass(lock))
        val passed = shadowOf(app).broadcastIntents.single { it.action == "com.talvelor.appslocker.applicationpassedtest" }
        assertEquals("com.example.mail", passed.getStringExtra("com.talvelor.appslocker.extra.package.name"))
    }

    class StateCatcher {
        val states = ArrayList<String>()
        @Subscribe fun on(event: LockStateEvent) { states += event.state }
    }

    @Test
    fun backGoesHomeAndPostsLockState() {
        val catcher = StateCatcher()
        EventBus.getDefault().register(catcher)
        try {
            val lock = pinLock(fromLockedApp)
            // Back sends the user to the home screen rather than to the locked app, posts state
            // "0" and finishes.
            lock.onBackPressed()
            val home = shadowOf(lock).nextStartedActivity
            assertEquals(Intent.ACTION_MAIN, home.action)
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
            assertEquals(listOf("0"), catcher.states)
            assertTrue(lock.isFinishing)
        } finally {
            // Runs even when an assertion fails, so the default bus keeps no catcher between
            // tests.
            EventBus.getDefault().unregister(catcher)
        }
    }

    /** Draws [cells] (ids 0..8) on the pattern view with touch events, as a finger does. */
    private fun draw(view: LockPatternView, vararg cells: Int) {
        // Each cell is a third of the padded area, and a cell's centre sits at column id % 3 and
        // row id / 3 plus half a cell. For a 300 by 300 view with no padding, w is 100, so id 4
        // lands at (150, 150).
        val w = (view.width - view.paddingLeft - view.paddingRight) / 3f
        val h = (view.height - view.paddingTop - view.paddingBottom) / 3f
        val t = SystemClock.uptimeMillis()
        cells.forEachIndexed { i, id ->
            val x = view.paddingLeft + (id % 3 + 0.5f) * w
            val y = view.paddingTop + (id / 3 + 0.5f) * h
            // The first cell sends a down and the rest send moves, each one millisecond later; an
            // up on the last cell ends the drawing.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (i == cells.size - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    /** The check runs off the main thread: idles the main looper until [done] (at most ~5 s). */
    private fun await(done: () -> Boolean) {
        // Up to 500 rounds of idling the looper and sleeping 10 ms, so about 5 s before it fails.
        for (i in 0 until 500) {
            main.idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun patternLock(intent: Intent): LockDelegate {
        pref("password", PasswordUtils.hash("1234")); pref("Locking_mode", "1")
        // Saves the pattern 0, 1, 2, 4 (the top row and then the centre) in the patternToSha1 form
        // that PatternTask compares against.
        pref("locking_pattern", LockPatternUtils.patternToSha1(listOf(0, 1, 2, 4).map { LockPatternView.Cell.of(it) }))
        return start(intent)
    }

    @Test
    fun savedPatternFromLauncherOpensMainScreen() {
        val lock = patternLock(launcher)
        draw(lock.patternView!!, 0, 1, 2, 4)
        // The pattern check finishes off the main thread, so the test polls until the screen is
        // finishing.
        await { lock.isFinishing }
        assertEquals(MainActivity::class.java.name, startedClass(lock))
    }

    @Test
    fun wrongPatternIsShownThenClearedAndStealthHidesDrawing() {
        // With pattern visibility off the view runs in stealth mode, so the drawn path is not
        // shown.
        pref("LOCK_PATTERN_VISIBILITY", false)
        val lock = patternLock(fromLockedApp)
        val view = lock.patternView!!
        assertTrue(view.isInStealthMode())
        val info = lock.findViewById<TextView>(R.id.alp_42447968_textview_info)
        assertEquals(app.getString(R.string.alp_msg_draw_pattern_to_unlock), info.text.toString())
        // 0, 4, 8 is the diagonal, which is not the saved pattern.
        draw(view, 0, 4, 8)
        await { view.getDisplayMode() == LockPatternView.DisplayMode.Wrong }
        assertEquals(app.getString(R.string.alp_msg_try_again), info.text.toString())
        assertFalse(lock.isFinishing)
        // A second later the posted reset (PendingTask mode 17) has run: the view is back in
        // Correct mode, empty, and shows the unlock prompt again.
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(LockPatternView.DisplayMode.Correct, view.getDisplayMode())
        assertTrue(view.getPattern().isEmpty())
        assertEquals(app.getString(R.string.alp_msg_draw_pattern_to_unlock), info.text.toString())

        draw(view, 0, 1, 2, 4)
        await { lock.isFinishing }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.talvelor.appslocker.applicationpassedtest" })
    }

    @Test
    fun patternModeWithoutSavedPatternFallsBackToKeypad() {
        // Pattern mode is selected but no pattern is saved: the screen makes no pattern view and
        // writes the mode back to "0", so the keypad is used.
        pref("password", PasswordUtils.hash("1234")); pref("Locking_mode", "1")
        val lock = start(launcher)
        assertNull(lock.patternView)
        // The default "-1" makes sure the "0" read here was actually stored.
        assertEquals("0", AppUtils.getPreference("-1", "com.talvelor.appslocker.Locking_mode"))
        tap(lock, R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.ok)
        assertEquals(MainActivity::class.java.name, startedClass(lock))
    }

    /** Robolectric has no "AndroidKeyStore": this provider keeps the writer's key under that name. */
    class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test key store") {
        /**
         * Registers a KeyStore and an AES KeyGenerator under the AndroidKeyStore provider name;
         * both engines share the keys map.
         */
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
                override fun newInstance(p: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", "Generator", null, null) {
                override fun newInstance(p: Any?): Any = Generator()
            })
        }

        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) {}
            override fun engineInit(keysize: Int, random: SecureRandom?) {}
            /**
             * The alias comes from the KeyGenParameterSpec the app passes, so the generated key is
             * stored where the store later looks it up.
             */
            override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
                alias = (params as KeyGenParameterSpec).keystoreAlias
            }
            /**
             * Each generated key is kept in keys under the alias given at init.
             */
            override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(16), "AES").also { keys[alias] = it }
        }

        /**
         * A key store backed by the shared keys map: only key entries are kept, certificates are
         * never present, and load and store do nothing.
         */
        class Store : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
            override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
            override fun engineAliases() = Collections.enumeration(keys.keys)
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String): Certificate? = null
            override fun engineGetCreationDate(alias: String): Date? = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificateAlias(cert: Certificate): String? = null
            override fun engineStore(stream: OutputStream, password: CharArray?) {}
        }

        /**
         * A companion object, so Generator, Store and every test share one map.
         */
        companion object { val keys = HashMap<String, Key>() }
    }

    /**
     * Robolectric's shadow of the platform FingerprintManager, which the tests use to set the
     * hardware state and enrolled fingerprints and to fire authentication results.
     */
    private fun fingerprints(): ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))

    /**
     * sensor = false reports that there is no hardware; one fingerprint is enrolled in either
     * case.
     */
    private fun fingerprintLock(intent: Intent, sensor: Boolean = true): LockDelegate {
        val manager = fingerprints()
        manager.setIsHardwareDetected(sensor)
        manager.setDefaultFingerprints(1)
        pref("password", PasswordUtils.hash("1234")); pref("Locking_mode", "2")
        return start(intent)
    }

    @Test
    fun fingerprintFromLauncherOpensMainScreenAndCancelsSignal() {
        val lock = fingerprintLock(launcher)
        val writer = lock.fingerprintManager!!
        // The signal held by the screen's authentication; a successful unlock must cancel it and
        // drop the reference.
        val signal = writer.cancellationSignal as CancellationSignal
        fingerprints().authenticationSucceeds()
        assertTrue(lock.isFinishing)
        assertEquals(MainActivity::class.java.name, startedClass(lock))
        assertTrue(signal.isCanceled)
        assertNull(writer.cancellationSignal)
    }

    @Test
    fun fingerprintErrorShowsThenResetsAndNoSensorGivesKeypad() {
        val lock = fingerprintLock(fromLockedApp)
        val writer = lock.fingerprintManager!!
        val icon = lock.findViewById<ImageView>(R.id.fingerPrintImageView)
        val status = lock.findViewById<TextView>(R.id.fingerPrintStatusTextView)
        // A lockout error swaps in the error icon and shows the system's message in the status
        // text.
        writer.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts")
        assertEquals(R.drawable.ic_fingerprint_error, shadowOf(icon.drawable).createdFromResId)
        assertEquals("Too many attempts", status.text.toString())
        // After 800 ms the normal icon and the fingerprint hint must be back.
        main.idleFor(Duration.ofMillis(800))
        assertEquals(R.drawable.ic_fingerprint_black_24dp, shadowOf(icon.drawable).createdFromResId)
        assertEquals(app.getString(R.string.fingerprint_hint), status.text.toString())

        fingerprints().authenticationSucceeds()
        assertTrue(lock.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.talvelor.appslocker.applicationpassedtest" })

        // Without a sensor the screen makes no fingerprint writer and shows the keypad instead.
        val noSensor = fingerprintLock(launcher, sensor = false)
        assertNull(noSensor.fingerprintManager)
        assertNotNull(noSensor.findViewById<View>(R.id.but1))
    }

    @Test
    fun menuOffersPinKeypadWithSameIntent() {
        val lock = fingerprintLock(fromLockedApp)
        val writer = lock.fingerprintManager!!
        val signal = writer.cancellationSignal as CancellationSignal
        // The menu opens a popup whose first item switches to the PIN keypad.
        lock.findViewById<View>(R.id.menu_button).performClick()
        main.idle()
        val content = shadowOf(app).latestPopupWindow.contentView
        // The popup's content is either the list itself or a view holding one under
        // android.R.id.list.
        val list = content as? ListView ?: content.findViewById(android.R.id.list)
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0))
        main.idle()
        assertTrue(lock.isFinishing)
        assertTrue(signal.isCanceled)
        // The cancel comes back as an error, which this screen asked for and so does not show.
        writer.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled")
        assertEquals(app.getString(R.string.fingerprint_hint), lock.findViewById<TextView>(R.id.fingerPrintStatusTextView).text.toString())
        val keypad = shadowOf(lock).nextStartedActivity
        // The keypad start carries OPEN_TEXT_LOCK and the same locked package, and a screen built
        // from that intent shows the keypad even though Locking_mode is still "2".
        assertTrue(keypad.getBooleanExtra("OPEN_TEXT_LOCK", false))
        assertEquals("com.example.mail", keypad.getStringExtra("com.talvelor.appslocker.activities.locked package name"))
        assertNotNull(start(keypad).findViewById<View>(R.id.but1))
    }

    @Test
    fun bannerLanguageAndOpenCount() {
        // Language index 2 and an open count of 2 are stored before the screen starts.
        pref("SELECTED_LANG", 2)
        AppUtils.putPreference(2, "AppOpenedAfterNewAdOpenCount")
        val lock = pinLock(launcher)
        main.idle()
        // After the main looper runs, a banner AdView sits in the top container.
        assertTrue(lock.findViewById<FrameLayout>(R.id.appTopMainAdsContainer).getChildAt(0) is AdView)
        // The start applies the saved language, and index 2 of language_codes is expected to be
        // "fr".
        assertEquals("fr", app.resources.configuration.locales[0].language)
        // Each start adds one to the open count, so 2 becomes 3.
        assertEquals(3, AppUtils.getPreference(0, "AppOpenedAfterNewAdOpenCount"))
    }
}
