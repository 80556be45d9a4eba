/*
 * Lets the user pick one of sixteen theme colors from a grid dialog. onCreate builds one
 * SelectableItem per theme_color resource, with ids 0 to 15, and marks the item whose id matches
 * the saved SELECTED_THEME_ID. onCreateDialog shows that list through an ItemAdapter in a grid and
 * gives the OK button a kind-0 ThemeDialogClickListener. That listener reads the selected item
 * from colorPickerAdapter, saves it and restarts MainActivity. colorPickerAdapter is therefore set
 * only once onCreateDialog has run, and the listener depends on that.
 */
package app.appslist

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.GridView
import androidx.fragment.app.DialogFragment
import app.colorpicker.ItemAdapter
import app.model.SelectableItem
import app.util.AppUtils
import com.talvelor.appslocker.R

class ColorPickerDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateDialog and read by ThemeDialogClickListener when OK is pressed.
     */
    lateinit var colorPickerAdapter: ItemAdapter
    /**
     * The element type is nullable, but every entry built in onCreate is non-null.
     */
    lateinit var colorItems: ArrayList<SelectableItem?>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val selectedTheme =
            (AppUtils.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID") as Number).toInt()
        val themesArrayList = arrayOf<SelectableItem?>(
            SelectableItem(
                resources.getColor(R.color.theme_color_0), 0
            ), SelectableItem(
                resources.getColor(R.color.theme_color_1), 1
            ), SelectableItem(
                resources.getColor(R.color.theme_color_2), 2
            ), SelectableItem(
                resources.getColor(R.color.theme_color_3), 3
            ), SelectableItem(
                resources.getColor(R.color.theme_color_4), 4
            ), SelectableItem(
                resources.getColor(R.color.theme_color_5), 5
            ), SelectableItem(
                resources.getColor(R.color.theme_color_6), 6
            ), SelectableItem(
                resources.getColor(R.color.theme_color_7), 7
            ), SelectableItem(
                resources.getColor(R.color.theme_color_8), 8
            ), SelectableItem(
                resources.getColor(R.color.theme_color_9), 9
            ), SelectableItem(
                resources.getColor(R.color.theme_color_10), 10
            ), SelectableItem(
                resources.getColor(R.color.theme_color_11), 11
            ), SelectableItem(
                resources.getColor(R.color.theme_color_12), 12
            ), SelectableItem(
                resources.getColor(R.color.theme_color_13), 13
            ), SelectableItem(
                resources.getColor(R.color.theme_color_14), 14
            ), SelectableItem(
                resources.getColor(R.color.theme_color_15), 15
            )
        )
        // The array is copied into an ArrayList, which is the list the adapter is given.
        colorItems = ArrayList<SelectableItem?>(themesArrayList.asList())
        for (item in colorItems) {
            // Each id appears once, so at most one item is marked.
            if (item!!.id == selectedTheme) {
                item.selected = true
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val colorPicker = layoutInflater.inflate(R.layout.color_picker_dilaog, null)
        val colorsGrid = colorPicker.findViewById<GridView>(R.id.colors_picker_grid)
        colorPickerAdapter = ItemAdapter(requireContext(), R.layout.color_picker_dilaog, colorItems)
        colorsGrid.adapter = colorPickerAdapter
        val alertDialog =
            AlertDialog.Builder(activity).setView(colorPicker).setTitle("Pick a color")
                .setPositiveButton(R.string.ok, ThemeDialogClickListener(this, 0))
                .create()
        alertDialog.setInverseBackgroundForced(true)
        alertDialog.show()
        return alertDialog
    }
}
