package app.delegate

import android.view.ViewTreeObserver
import app.lock.ui.LockBaseActivity
import com.google.android.gms.ads.AdView

/**
 * Global layout listener of a screen. mode 6: the lock screen's banner, which is sized from the
 * width of its container and so is put in place once the first layout is done.
 */
class LayoutListener(private val activity: LockBaseActivity, private val mode: Int) :
    ViewTreeObserver.OnGlobalLayoutListener {

    private var initialLayoutComplete = false

    override fun onGlobalLayout() {
        when (mode) {
            6 -> if (!initialLayoutComplete) {
                initialLayoutComplete = true
                activity.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val container = activity.adContainer
                if (container != null) {
                    val adView = AdView(activity)
                    container.removeAllViews()
                    container.addView(adView)
                }
            }
        }
    }
}
