package app.lock.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsLogger
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.service.LockService

/**
 * Base of the lock screens: the status bar colour, the action bar, the keypad wiring, the views
 * the subclass looks up for the ad area, and the two ways out of a passed lock (the main screen
 * or back to the locked app).
 */
open class LockBaseActivity : AppCompatActivity() {

    /** The layout's root (relativeLayout2); every lock layout has one. */
    lateinit var root: View
    var adContainer: FrameLayout? = null
    var adDecorContainer: View? = null
    var bannerView: View? = null
    var bottomView: View? = null
    var titleView: View? = null
    var passwordDotsView: View? = null
    var keypadView: View? = null
    var lockPatternView: View? = null

    fun applyStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    /** The lock layouts draw their own header (title and menu button), so the action bar is hidden. */
    open fun setupActionBar() {
        supportActionBar?.hide()
    }

    /** Sends the keypad's clicks (digits, OK, clear) to the activity when it listens for clicks. */
    open fun setupViews() {
        val listener = this as? View.OnClickListener ?: return
        for (id in KEYPAD_IDS) {
            findViewById<View>(id)?.setOnClickListener(listener)
        }
    }

    /** Records that a lock screen was opened. */
    fun trackOpen() {
        if (AnalyticsLogger.instance == null) AnalyticsLogger.instance = AnalyticsLogger(this)
        val bundle = Bundle()
        bundle.putString("item_name", javaClass.simpleName)
        AnalyticsLogger.instance!!.firebaseAnalytics.logEvent("lock_screen_open", bundle)
    }

    /** Opens the main screen (as the launcher would) and closes the lock screen. */
    fun goToMain() {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.action = Intent.ACTION_MAIN
        startActivity(mainIntent)
        finish()
    }

    /**
     * Steps aside for the locked app: tells the lock monitor the package passed, then moves this
     * task behind the app and closes the lock screen.
     */
    fun dismissToBackground() {
        val lockedPackage = intent.getStringExtra("com.talvelor.appslocker.activities.locked package name")
        if (lockedPackage != null) {
            val passed = Intent(LockService.ACTION_PASSED_TEST)
            passed.setPackage(packageName)
            passed.putExtra(LockService.EXTRA_PACKAGE_NAME, lockedPackage)
            sendBroadcast(passed)
        }
        moveTaskToBack(true)
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private val KEYPAD_IDS = intArrayOf(
            R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8,
            R.id.but9, R.id.buttonZero, R.id.ok, R.id.clear
        )
    }
}

/** Sets up the action bar of a lock screen opened for a locked app: no up arrow, nothing to go up to. */
fun ActionBar.init() {
    setDisplayHomeAsUpEnabled(false)
}
