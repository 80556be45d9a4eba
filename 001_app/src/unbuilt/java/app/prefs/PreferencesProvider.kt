package app.prefs

import android.content.Context

import kotlin.jvm.internal.Lambda

import prefsource.PrefsSource
import storage.DataStoreHolder

/**
 * Supplies either the [android.content.SharedPreferences] named by [source] (kind 0)
 * or the preferences data store file for a [PrefsSource] (any other kind).
 */
class PreferencesProvider(
    @JvmField val context: Context,
    @JvmField val source: Any?,
    @JvmField val kind: Int,
) : Lambda<Any>(0), Function0<Any> {
    /**
     * Kind 0 casts source to String?; any other kind needs source to be a PrefsSource, or the cast
     * throws ClassCastException.
     */
    override fun invoke(): Any = when (kind) {
        0 -> context.getSharedPreferences(source as String?, Context.MODE_PRIVATE)
        else -> DataStoreHolder.dataStoreFile(context, "${(source as PrefsSource).name}.preferences_pb")
    }
}
