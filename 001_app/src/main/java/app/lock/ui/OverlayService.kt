package app.lock.ui

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.measurement.BackgroundTask
import com.google.android.gms.ads.AdView
import com.talvelor.appslocker.service.LockService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base of the lock screens drawn over a locked app (PIN, pattern, fingerprint): a subclass sets
 * [rootView] in [setupOverlayView] and calls super, which adds it to the window manager as an
 * application overlay. [removeOverlay] is the unlock: it tells the lock monitor and tears the
 * overlay down (BackgroundTask case 4); back goes home and tears it down without unlocking.
 */
abstract class OverlayService : Service() {

    /** Package of the locked app under the overlay. */
    var lockedPackage: String? = null

    /** The inflated lock screen; set by the subclass before super.setupOverlayView(). */
    var rootView: View? = null

    /** The view added to the window manager. */
    lateinit var overlayView: View

    /** Banner of the overlay, if any; destroyed on teardown. */
    var adView: AdView? = null

    lateinit var windowManager: WindowManager

    val scope: CoroutineScope = MainScope()

    /** Set when the overlay is added; repeated starts for the same lock add nothing. */
    var overlayShown = false

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun requireRootView(): View {
        return checkNotNull(rootView) { "rootView is not set" }
    }

    /** Shows the overlay once; a start while it is shown only changes lockedPackage. */
    fun showOverlay() {
        if (overlayShown) return
        overlayShown = true
        setupOverlayView()
    }

    open fun setupOverlayView() {
        overlayView = requireRootView()
        overlayView.isFocusableInTouchMode = true
        overlayView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) onBackPressed()
                true
            } else false
        }
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        windowManager.addView(overlayView, params)
        overlayView.requestFocus()
    }

    /** The locked app passed: the monitor is told, then the overlay goes. */
    fun removeOverlay() {
        val passed = Intent(LockService.ACTION_PASSED_TEST)
        passed.setPackage(packageName)
        passed.putExtra(LockService.EXTRA_PACKAGE_NAME, lockedPackage)
        sendBroadcast(passed)
        closeOverlay()
    }

    /** Back: the home screen comes up and the overlay goes; the app stays locked. */
    open fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(startMain)
        closeOverlay()
    }

    /** Tears the overlay down without unlocking (BackgroundTask case 4). */
    fun closeOverlay() {
        scope.launch { BackgroundTask(this@OverlayService, null, 4).invoke(this) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
