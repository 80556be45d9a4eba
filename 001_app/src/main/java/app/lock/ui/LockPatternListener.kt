/*
 * Drives the pattern widget's feedback for two hosts: the pattern setup activity (mode 17) and the
 * lock-screen pattern service (any other mode). Each callback casts target to its host, then sets
 * the display mode and prompt text from the activity's intent action or the service's mode. A
 * finished pattern goes to a PatternTask on the activity path, and is verified in a coroutine on
 * the service's scope on the service path. A delayed clear may still be queued from a wrong
 * attempt, so start and clear both remove it before changing the view.
 */
package app.lock.ui

import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.LockPatternActivity
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import helpers.ActivityActions
import kotlinx.coroutines.launch
import patterntasks.PatternTask

/**
 * Pattern listener of the pattern setup screen (mode 17) and of the pattern overlay (any other
 * mode). mode picks the branch each method takes, and target holds the object that branch casts
 * to. Calling a method whose cast does not match what the constructor stored throws
 * ClassCastException.
 */
open class LockPatternListener : LockPatternView.OnPatternListener {

    /**
     * Fixed at construction. 17 selects the activity branch in every callback, and all other
     * values select the service branch.
     */
    @JvmField
    val mode: Int
    /**
     * Must be a LockPatternActivity when mode is 17 and a LockScreenPatternService otherwise, or
     * the cast at the top of each callback fails.
     */
    @JvmField
    var target: Any? = null

    override fun onPatternCleared() {
        when (mode) {
            17 -> {
                val activity = target as LockPatternActivity
                // Removes the delayed clear posted after a too-short pattern, so it cannot fire
                // again on the pattern being reset here.
                activity.patternView.removeCallbacks(activity.clearPatternRunnable)
                val creating = ActivityActions.matches(activity, LockPatternActivity.ACTION_CREATE_PATTERN)
                val correct = LockPatternView.DisplayMode.Correct
                if (creating) {
                    activity.patternView.setDisplayMode(correct)
                    activity.confirmButton.isEnabled = false
                    // At step 1 the first drawing is discarded by dropping the saved pattern
                    // extra, so the next detected pattern is treated as a fresh first pattern
                    // instead of a confirmation.
                    if (activity.confirmStep == 1) {
                        activity.intent.removeExtra(LockPatternActivity.EXTRA_PATTERN)
                        activity.infoText.setText(R.string.alp_msg_draw_an_unlock_pattern)
                    } else {
                        activity.infoText.setText(R.string.alp_msg_redraw_pattern_to_confirm)
                    }
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_COMPARE_PATTERN)) {
                    activity.patternView.setDisplayMode(correct)
                    activity.infoText.setText(R.string.alp_msg_draw_pattern_to_unlock)
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_VERIFY_PATTERN)) {
                    activity.infoText.setText(R.string.alp_msg_redraw_pattern_to_confirm)
                    // Verify mode replays the stored pattern. The Animate display mode set here is
                    // what makes onPatternDetected ignore input while the replay runs.
                    val pattern = activity.intent
                        .getParcelableArrayListExtra<LockPatternView.Cell>(LockPatternActivity.EXTRA_PATTERN)
                    activity.patternView.setPattern(LockPatternView.DisplayMode.Animate, pattern)
                }
            }
            else -> {
                val service = target as LockScreenPatternService
                service.patternView?.removeCallbacks(service.clearPatternRunnable)
                // Only the unlock mode resets the view and prompt. In other service modes a clear
                // leaves the display as it was.
                if (LockScreenPatternService.MODE_UNLOCK == service.mode) {
                    service.patternView?.setDisplayMode(LockPatternView.DisplayMode.Correct)
                    service.messageText?.setText(R.string.alp_msg_draw_pattern_to_unlock)
                }
            }
        }
    }

    override fun onPatternStart() {
        when (mode) {
            17 -> {
                val activity = target as LockPatternActivity
                activity.patternView.removeCallbacks(activity.clearPatternRunnable)
                activity.patternView.setDisplayMode(LockPatternView.DisplayMode.Correct)
                if (ActivityActions.matches(activity, LockPatternActivity.ACTION_CREATE_PATTERN)) {
                    activity.infoText.setText(R.string.alp_msg_release_finger_when_done)
                    activity.confirmButton.isEnabled = false
                    // As on clear, starting a new drawing at step 1 discards any saved first
                    // pattern.
                    if (activity.confirmStep == 1) {
                        activity.intent.removeExtra(LockPatternActivity.EXTRA_PATTERN)
                    }
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_COMPARE_PATTERN)) {
                    activity.infoText.setText(R.string.alp_msg_draw_pattern_to_unlock)
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_VERIFY_PATTERN)) {
                    activity.infoText.setText(R.string.alp_msg_redraw_pattern_to_confirm)
                }
            }
            else -> {
                val service = target as LockScreenPatternService
                service.patternView?.removeCallbacks(service.clearPatternRunnable)
                service.patternView?.setDisplayMode(LockPatternView.DisplayMode.Correct)
                if (LockScreenPatternService.MODE_UNLOCK == service.mode) {
                    service.messageText?.setText(R.string.alp_msg_draw_pattern_to_unlock)
                } else if (LockScreenPatternService.MODE_CONFIRM == service.mode) {
                    service.messageText?.setText(R.string.alp_msg_redraw_pattern_to_confirm)
                }
            }
        }
    }

    override fun onPatternDetected(pattern: List<LockPatternView.Cell>?) {
        when (mode) {
            17 -> {
                val activity = target as LockPatternActivity
                if (ActivityActions.matches(activity, LockPatternActivity.ACTION_CREATE_PATTERN)) {
                    try {
                        // A null pattern throws here and is caught below, so nothing else happens
                        // for it. With minDots of 4, a three-cell pattern is shown as wrong and
                        // cleared after one second by the posted runnable.
                        if (pattern!!.size < activity.minDots) {
                            activity.patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong)
                            activity.infoText.setText(R.string.alp_msg_connect_4dots)
                            activity.patternView.postDelayed(activity.clearPatternRunnable, 1000L)
                        } else if (activity.intent.hasExtra(LockPatternActivity.EXTRA_PATTERN)) {
                            PatternTask(activity, activity, pattern, 1).execute()
                        } else {
                            PatternTask(activity, activity, pattern, 2).execute()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_COMPARE_PATTERN)) {
                    if (pattern != null) {
                        PatternTask(activity, activity, pattern, 0).execute()
                    }
                } else if (ActivityActions.matches(activity, LockPatternActivity.ACTION_VERIFY_PATTERN)) {
                    val displayMode = activity.patternView.getDisplayMode()
                    // Skips detection while the replay from onPatternCleared is still in Animate
                    // mode, and skips a null pattern.
                    if (LockPatternView.DisplayMode.Animate != displayMode && pattern != null) {
                        PatternTask(activity, activity, pattern, 0).execute()
                    }
                }
            }
            else -> {
                val service = target as LockScreenPatternService
                // Detection is acted on only in unlock mode. A confirm-mode service gets no
                // verification from this listener.
                if (LockScreenPatternService.MODE_UNLOCK == service.mode) {
                    // The same BooleanRef is passed to the coroutine block and to the completion
                    // handler, which lets the handler read the verification result once the job
                    // ends.
                    val result = kotlin.jvm.internal.Ref.BooleanRef()
                    service.scope.launch(block = PatternVerifyCoroutine(service, result, pattern, null, 1))
                        .invokeOnCompletion(PatternVerifyCompletion(11, result, service))
                }
            }
        }
    }

    override fun onPatternCellAdded(pattern: List<LockPatternView.Cell>?) {
    }

    constructor(value: Any?, mode: Int) {
        this.mode = mode
        target = value
    }
}
