/*
 * Deletes a named SharedPreferences file and reports whether that succeeded.
 */
package app.prefs

import android.content.Context

object PreferenceFiles {
    @JvmStatic
    fun deletePreferences(
        context: Context,
        name: String,
    ): Boolean = context.deleteSharedPreferences(name)
}
