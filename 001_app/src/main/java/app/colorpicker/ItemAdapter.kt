package app.colorpicker

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import adapter.SingleSelectClickListener
import app.model.SelectableItem
import com.talvelor.appslocker.R

/**
 * The colour picker's grid: each cell is a round swatch of its item's colour with a check mark on
 * the selected one; a tap selects that cell alone (SingleSelectClickListener).
 */
class ItemAdapter(context: Context, resource: Int, items: List<SelectableItem?>) :
    ArrayAdapter<SelectableItem?>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.color_picker_item, parent, false)
        val item = getItem(position)!!
        val swatch = GradientDrawable()
        swatch.shape = GradientDrawable.OVAL
        swatch.setColor(item.color)
        view.findViewById<View>(R.id.color_swatch).background = swatch
        view.findViewById<ImageView>(R.id.color_check).visibility =
            if (item.selected) View.VISIBLE else View.INVISIBLE
        view.setOnClickListener(SingleSelectClickListener(this, position))
        return view
    }
}
