/*
 * Click handler tied to one position of an ItemAdapter, keeping at most one SelectableItem
 * selected: a click toggles that item, clears all others, and selects the first item when the
 * click left none selected.
 */
package adapter

import android.view.View
import app.colorpicker.ItemAdapter
import app.model.SelectableItem

class SingleSelectClickListener(adapter: ItemAdapter, position: Int) : View.OnClickListener{
    private val adapter = adapter
    private val position = position


    override fun onClick(v: View?) {


        (adapter.getItem(position) as SelectableItem).selected = !(adapter.getItem(position) as SelectableItem).selected
        for (index in 0 until adapter.count) if (index != position) (adapter.getItem(index) as SelectableItem).selected = false


        var currentPosition = -1
        // Find the selected item's index
        for (index in 0 until adapter.count) if ((adapter.getItem(index) as SelectableItem).selected) {
            currentPosition = (adapter.getItem(index) as SelectableItem).index
            break
        }

        // If nothing is selected, select the first item
        if (currentPosition == -1) {
            (adapter.getItem(0) as SelectableItem).selected = true
            (adapter.getItem(0) as SelectableItem).index
        }

        // Redraws every row, so the previously selected item's view is cleared too.
        adapter.notifyDataSetChanged()

    }
}
