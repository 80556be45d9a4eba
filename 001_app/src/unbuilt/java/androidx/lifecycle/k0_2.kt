/*
 * Exposes a LifecycleRegistry through one shared instance p. b counts calls, and only the call
 * that brings i to 1 acts. That call dispatches ON_RESUME while j is still true and then clears j,
 * or, once j is false, cancels the pending runnable n on handler l.
 */
package androidx.lifecycle

import android.os.Handler
import scheduling.ModeRunnable

class k0_2 : LifecycleOwner {
    @JvmField
    var h = 0
    @JvmField
    var i = 0
    @JvmField
    var l: Handler? = null
    @JvmField
    var j = true
    @JvmField
    var k = true
    @JvmField
    val m = LifecycleRegistry(this)
    @JvmField
    val n = ModeRunnable(this, 2)
    @JvmField
    val o = j0_2(this, 0)

    fun b() {
        i++
        if (i == 1) {
            if (j) {
                m.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                j = false
                return
            }
            // Reached only after j was cleared, so l must be set by then or this throws.
            l!!.removeCallbacks(n)
        }
    }

    override val lifecycle: Lifecycle
        get() = m

    companion object {
        @JvmField
        val p = k0_2()
    }
}
