/*
 * Registers the activity lifecycle callbacks returned by n0_2.a_2() on the given activity.
 */
package androidx.lifecycle

import android.app.Activity

object m0 {
    @JvmStatic
    fun a(activity: Activity) {
        activity.registerActivityLifecycleCallbacks(n0_2.a_2())
    }
}
