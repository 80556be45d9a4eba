package worker

import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.activities.lock.LockFingerprintService

/** A deferred action on [target], chosen by [mode]. */
class PendingTask(@JvmField val target: Any, @JvmField val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            17 -> {
                // The lock screen's pattern reset: clears the drawn pattern and shows the
                // draw-to-unlock prompt again (posted after a wrong pattern).
                val lockDelegate = target as LockDelegate
                lockDelegate.patternView?.clearPattern()
                lockDelegate.patternListener.onPatternCleared()
            }
            18 -> {
                // LockFingerprintService's task (posted 500 ms after its overlay is set up): the
                // fingerprint overlay's prompt, shown once the overlay is up.
                val service = target as LockFingerprintService
                service.fingerPrintStatusTextView.setText(R.string.fingerprint_hint)
            }
        }
    }
}
