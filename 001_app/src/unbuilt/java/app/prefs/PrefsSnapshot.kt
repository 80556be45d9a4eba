/*
 * Pairs SharedPreferences with an optional, possibly null, set of keys.
 */
package app.prefs

import android.content.SharedPreferences

class PrefsSnapshot(
    @JvmField val prefs: SharedPreferences,
    @JvmField val keys: Set<String>?,
)
