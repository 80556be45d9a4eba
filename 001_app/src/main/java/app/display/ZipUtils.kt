package app.display

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Window
import android.view.WindowManager
import app.util.AppUtils

object ZipUtils {

    /**
     * The pattern screen's window: with USE_SYSTEM_WALLPAPER (default true) it is see-through and
     * shows the system wallpaper; otherwise it is filled with the theme's primary colour.
     */
    @JvmStatic
    fun applyWindowStyle(window: Window) {
        if (AppUtils.getPreference(true, "com.talvelor.appslocker.USE_SYSTEM_WALLPAPER") as Boolean) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        } else {
            val value = TypedValue()
            window.context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
            window.setBackgroundDrawable(ColorDrawable(value.data))
        }
    }
}
