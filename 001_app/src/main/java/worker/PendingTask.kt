package worker

import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockFingerprintService

/** A deferred action on [target], chosen by [mode]. */
class PendingTask(@JvmField val target: Any, @JvmField val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            // 17: LockDelegate's pattern reset (LOCK's branch).
            18 -> {
                // The fingerprint overlay's prompt, shown once the overlay is up (posted 500 ms
                // after setupOverlayView).
                val service = target as LockFingerprintService
                service.fingerPrintStatusTextView.setText(R.string.fingerprint_hint)
            }
        }
    }
}
