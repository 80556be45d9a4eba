/*
 * Resets UI on a given target: mode 14 clears a lock pattern and notifies its helper, and mode 18
 * restores the fingerprint hint text, white color and default icon.
 */
package app.tasks

import android.widget.ImageView
import android.widget.TextView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.LockPatternActivity
import app.biometric.JsonFingerprintWriter

// Runs one of several deferred actions on [target], chosen by [mode].
class DispatchRunnable(@JvmField val target: Any, @JvmField val mode: Int) : Runnable {

	override fun run() {
		// Other mode values do nothing, and a target of the wrong type for its mode makes the cast
		// throw ClassCastException.
		when (mode) {
			14 -> {
				val activity = target as LockPatternActivity
				activity.patternView.clearPattern()
				activity.patternHelper.onPatternCleared()
			}
			18 -> {
				val fingerprintWriter = target as JsonFingerprintWriter
				val textView = fingerprintWriter.fingerprintStatusView as TextView
				// The null theme resolves the color without theme attributes.
				textView.setTextColor(textView.resources.getColor(R.color.white, null))
				textView.text = textView.resources.getString(R.string.fingerprint_hint)
				(fingerprintWriter.fingerprintImageView as ImageView).setImageResource(R.drawable.ic_fingerprint_black_24dp)
			}
		}
	}
}
