/*
 * Reads the saved language index and, when it falls inside R.array.language_codes, makes that code
 * both the default locale and the locale of the context's resources; an unset or out-of-range
 * index leaves the current language alone.
 */
package locale

import android.content.Context
import app.util.AppUtils
import com.talvelor.appslocker.R
import java.util.Locale

/** Applies the language the user picked (SELECTED_LANG, an index into R.array.language_codes). */
object Registrar {

    @JvmStatic
    fun applyLanguage(context: Context) {
        val index = AppUtils.getPreference(-1, "com.talvelor.appslocker.SELECTED_LANG") as Int
        val codes = context.resources.getStringArray(R.array.language_codes)
        // The -1 default means no language was picked yet, so that case returns here too, along
        // with any index past the end of the array.
        if (index < 0 || index >= codes.size) return
        val locale = Locale.forLanguageTag(codes[index])
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
