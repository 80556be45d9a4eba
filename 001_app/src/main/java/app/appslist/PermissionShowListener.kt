/*
 * Colours the permission dialog's positive button once the dialog is on screen, using the saved
 * theme colour or, if none is saved, the theme_color_0 resource.
 */
package app.appslist

import android.app.AlertDialog
import android.content.DialogInterface
import app.util.AppUtils
import com.talvelor.appslocker.R

/** When the permission dialog shows, its button takes the selected theme colour. */
class PermissionShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        val alertDialog = dialog as AlertDialog
        // The preference comes back untyped, so it is cast to Number before toInt; a stored value
        // of another type throws ClassCastException.
        val themeColor = (AppUtils.getPreference(
            alertDialog.context.resources.getColor(R.color.theme_color_0, null),
            "com.talvelor.appslocker.SELECTED_THEME_COLOR"
        ) as Number).toInt()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(themeColor)
    }
}
