package com.talvelor.appslocker.activities.lock

import android.app.Service
import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView
import app.lock.ui.LockPatternListener
import app.lock.ui.OverlayService
import app.util.AppUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R

/**
 * Pattern overlay over a locked app. AppLockMonitor starts it with [comparePatternAction], the
 * saved pattern in [patternExtra] and [shouldBackForHomeAction]; its listener is
 * LockPatternListener (any mode but 17), which checks a drawn pattern with PatternVerifyCoroutine
 * mode 1 and PatternVerifyCompletion mode 11.
 */
class LockScreenPatternService : OverlayService() {

    var patternView: LockPatternView? = null

    var messageText: TextView? = null

    /** MODE_UNLOCK when started to compare, else MODE_CONFIRM. */
    var mode = MODE_UNLOCK

    /** The saved pattern (LockPatternUtils.patternToSha1 form) from [patternExtra]. */
    var savedPattern: CharArray? = null

    var shouldBackForHome = false

    val patternListener = LockPatternListener(this, 0)

    /** Clears the grid and resets the prompt, as the listener does on a cleared pattern. */
    val clearPatternRunnable = Runnable {
        patternView?.clearPattern()
        patternListener.onPatternCleared()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (null != intent) {
            lockedPackage = intent.getStringExtra("com.talvelor.appslocker.activities.locked package name")
            savedPattern = intent.getCharArrayExtra(patternExtra)
            shouldBackForHome = intent.getBooleanExtra(shouldBackForHomeAction, false)
            mode = if (comparePatternAction == intent.action) MODE_UNLOCK else MODE_CONFIRM
            showOverlay()
        }
        return Service.START_STICKY
    }

    override fun setupOverlayView() {
        rootView = LayoutInflater.from(this).inflate(R.layout.lock_service_pattern, null)
        patternView = requireRootView().findViewById(R.id.alp_42447968_view_lock_pattern)
        messageText = requireRootView().findViewById(R.id.alp_42447968_textview_info)
        patternView?.setInStealthMode(!(AppUtils.getPreference(true, "com.talvelor.appslocker.LOCK_PATTERN_VISIBILITY") as Boolean))
        patternView?.setOnPatternListener(patternListener)
        messageText?.setText(R.string.alp_msg_draw_pattern_to_unlock)
        super.setupOverlayView()
    }

    /** Back goes home only when the starter asked for it; otherwise the overlay stays. */
    override fun onBackPressed() {
        if (shouldBackForHome) {
            super.onBackPressed()
        }
    }

    companion object {
        const val MODE_UNLOCK = 0
        const val MODE_CONFIRM = 1

        const val comparePatternAction = "com.talvelor.appslocker.activities.lock.COMPARE_PATTERN"
        const val patternExtra = "com.talvelor.appslocker.activities.lock.PATTERN"
        const val shouldBackForHomeAction = "com.talvelor.appslocker.activities.lock.SHOULD_BACK_FOR_HOME"
    }
}
