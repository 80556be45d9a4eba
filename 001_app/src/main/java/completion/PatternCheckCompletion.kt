package completion

import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import kotlin.jvm.internal.Ref

/**
 * Completion of UnlockCheckTask on the pattern overlay (mode 11): a match unlocks (the overlay is
 * removed and the monitor told); a wrong pattern is shown as wrong with alp_msg_try_again and
 * cleared after 1 s, and the overlay stays.
 */
class PatternCheckCompletion(val mode: Int, val result: Ref.BooleanRef, val target: Any) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        val service = target as LockScreenPatternService
        if (cause != null) return
        if (result.element) {
            service.removeOverlay()
        } else {
            service.patternView?.setDisplayMode(LockPatternView.DisplayMode.Wrong)
            service.messageText?.setText(R.string.alp_msg_try_again)
            service.patternView?.postDelayed(service.clearPatternRunnable, 1000L)
        }
    }
}
