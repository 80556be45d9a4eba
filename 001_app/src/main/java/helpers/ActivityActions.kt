package helpers

import android.app.Activity

/** Intent-action checks for activities that serve several actions. */
object ActivityActions {

    /** True when the activity was started with [action]; a null action matches nothing. */
    @JvmStatic
    fun matches(activity: Activity, action: String): Boolean {
        return action == activity.intent.action
    }
}
