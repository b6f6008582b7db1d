/*
 * Inflates one action_list_item row for the given parent without attaching it, and looks up its
 * title, subtitle, icon and selected-icon views once, so callers can fill them without repeated
 * searches.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

class ActionItemViewHolder constructor(parent: ViewGroup) {
    /**
     * Passing false leaves adding the row to the caller, while the parent still supplies layout
     * parameters.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_title) as TextView
    internal val subtitleView: TextView = itemView.findViewById(R.id.action_subtitle) as TextView
    internal val iconView: ImageView = itemView.findViewById(R.id.action_icon) as ImageView
    val selectedIconView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
