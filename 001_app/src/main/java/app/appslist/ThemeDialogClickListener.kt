/*
 * Handles a dialog button press for a fragment, with kind choosing the action. Kind 0 treats the
 * owner as a ColorPickerDialogFragment, saves the selected color and its id as preferences, then
 * restarts MainActivity. Any other kind restarts MainActivity without saving anything. Either way,
 * the current activity is finished and MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
 */
package app.appslist

import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.Fragment
import com.talvelor.appslocker.activities.MainActivity
import app.util.AppUtils
import app.model.SelectableItem

class ThemeDialogClickListener(val owner: Fragment, val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(kind) {
            0 -> {
                        // The cast throws if a kind-0 listener is given any other fragment.
                        val frag = owner as ColorPickerDialogFragment
                        var selectedItem: SelectableItem? = null

                        // The first selected item found wins.
                        for (i in 0 until frag.colorPickerAdapter.count) {
                            if (frag.colorPickerAdapter.getItem(i)!!.selected) {
                                selectedItem = frag.colorPickerAdapter.getItem(i)
                                break
                            }
                        }

                        // When nothing is selected, for example after a saved id outside 0 to 15,
                        // the first color is marked and used.
                        if (selectedItem == null) {
                            frag.colorPickerAdapter.getItem(0)!!.selected = true
                            selectedItem = frag.colorPickerAdapter.getItem(0)
                        }


                        // The color value is saved along with the id, because AppsListFragment
                        // reads SELECTED_THEME_COLOR directly for its headers.
                        AppUtils.putPreference(selectedItem!!.color, "com.talvelor.appslocker.SELECTED_THEME_COLOR")
                        AppUtils.putPreference(selectedItem.id, "com.talvelor.appslocker.SELECTED_THEME_ID")
                        val intent = Intent(frag.activity, MainActivity::class.java)
                        intent.action = Intent.ACTION_MAIN
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Finishing the current activity and starting a new MainActivity rebuilds
                        // the screen, so it reads the saved color again.
                        frag.requireActivity().finish()
                        frag.startActivity(intent)
            }
            else -> {
                        // The same restart, but without ACTION_MAIN on the intent and without
                        // saving anything.
                        val intent = Intent(owner.activity, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        owner.requireActivity().finish()
                        owner.startActivity(intent)
            }
        }

    }
}
