/*
 * Shows a mixed list of apps, section headers and separators in a RecyclerView. getItemViewType
 * maps each item's class to a code, onCreateViewHolder inflates the layout for that code, and
 * onBindViewHolder fills app and header rows from the same shared items list, while separators get
 * no data. Tapping an app row passes its uniqueID to the optional listener.
 */
package adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.appslist.AppsListCallback
import com.talvelor.appslocker.R
import com.squareup.picasso.Picasso
import app.model.AppInfo
import app.model.HeaderItem
import app.model.ParcelableEmpty

class AppListAdapter(private val items: ArrayList<Any>, listener: AppsListCallback?) : RecyclerView.Adapter<ViewHolder>() {
    private val listener = listener
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Codes are AppInfo 0, ParcelableEmpty 1 and HeaderItem 2; any other class gives -1, which
     * onCreateViewHolder treats like 1 and shows as a separator.
     */
    override fun getItemViewType(position: Int): Int {
        when {
            items[position] is AppInfo -> return 0
            items[position] is HeaderItem -> return 2
            items[position] is ParcelableEmpty -> return 1
        }
        return -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            holder as AppViewHolder
            val lockButton = holder.onOffButton
            val currentItem = items[position] as AppInfo
            holder.appNameTv.text = currentItem.name
            val uri = Uri.parse(currentItem.iconUri)
            // The icon is fetched from the item's iconUri, with ic_launcher shown while waiting
            // and if loading fails.
            Picasso.get()
                    .load(uri)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.appIconIv)
            if (currentItem.locked) lockButton.setImageResource(R.drawable.ic_lock)
            else lockButton.setImageResource(R.drawable.ic_lock_open_variant)
            // With a null listener the tap does nothing.
            holder.itemView.setOnClickListener {
                listener?.onAppSelected(
                        currentItem.uniqueID
                )
            }
        } else if (getItemViewType(position) == 2) {
            holder as HeaderViewHolder
            val sectionHeaderViewItem = items[position] as HeaderItem
            holder.sectionHeader.setText(sectionHeaderViewItem.title)
            holder.sectionHeader.setTextColor(sectionHeaderViewItem.color)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
                val holder = AppViewHolder(view)
                // View references are looked up once per inflated row here, so binding a recycled
                // holder only sets values.
                holder.appNameTv = view.findViewById<TextView>(R.id.app_name_tv)
                holder.onOffButton = view.findViewById<ImageView>(R.id.onOffButton)
                holder.appIconIv = view.findViewById<ImageView>(R.id.app_icon_iv)
                return holder
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.section_header_view, parent, false)
                val holder = HeaderViewHolder(view)
                holder.sectionHeader = view.findViewById<TextView>(R.id.section_header)
                return holder
            }
            else -> {
                // Reached for code 1 and for -1, so items of unknown type still get a row.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.separator_view, parent, false)
                return SeparatorViewHolder(view)
            }
        }
    }
}
