package adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** An app row of the apps list: name, icon and lock state button (looked up by AppListAdapter). */
class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var appNameTv: TextView
    lateinit var onOffButton: ImageView
    lateinit var appIconIv: ImageView
}

/** A section header row of the apps list. */
class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var sectionHeader: TextView
}

/** The spacer row between the apps list's sections. */
class SeparatorViewHolder(view: View) : RecyclerView.ViewHolder(view)
