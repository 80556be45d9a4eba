package app.lock.ui

import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import kotlin.jvm.internal.Ref

/**
 * Completion handler of PatternVerifyCoroutine: acts on [checkResult] once the check is done.
 * mode 10: the lock screen (LockDelegate). A right pattern leaves the lock screen like a right PIN;
 * a wrong one is shown as wrong and cleared after a second by the screen's pendingTask, which
 * brings back the draw-to-unlock prompt. mode 11: the pattern overlay (LockScreenPatternService):
 * a right pattern removes the overlay and tells the monitor; a wrong one is shown as wrong and
 * cleared after a second, and the overlay stays.
 */
class PatternVerifyCompletion(
    @JvmField val mode: Int,
    @JvmField val checkResult: Ref.BooleanRef,
    @JvmField val target: Any?
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        // A check cancelled with its screen has nothing to show.
        if (cause != null) return
        when (mode) {
            10 -> {
                val lockDelegate = target as LockDelegate
                if (checkResult.element) {
                    if (lockDelegate.isLauncherIntent()) {
                        lockDelegate.goToMain()
                    } else {
                        lockDelegate.dismissToBackground()
                    }
                } else {
                    lockDelegate.patternView?.setDisplayMode(LockPatternView.DisplayMode.Wrong)
                    lockDelegate.infoTextView?.setText(R.string.alp_msg_try_again)
                    lockDelegate.patternView?.postDelayed(lockDelegate.pendingTask, 1000L)
                }
            }
            11 -> {
                val service = target as LockScreenPatternService
                if (checkResult.element) {
                    service.removeOverlay()
                } else {
                    service.patternView?.setDisplayMode(LockPatternView.DisplayMode.Wrong)
                    service.messageText?.setText(R.string.alp_msg_try_again)
                    service.patternView?.postDelayed(service.clearPatternRunnable, 1000L)
                }
            }
        }
    }
}
