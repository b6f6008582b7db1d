/*
 * Holds a single-text grid item used as a header, inflated without attaching to parent; its title
 * gets the title text size and normal typeface once.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import butterknife.bindView
import flipboard.service.FlipboardManager

class ViewHolderHeader(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(flipboard.app.R.layout.grid_section_single_item_text, parent, false)) {

    val title: FLTextView by bindView(flipboard.app.R.id.title)

    init {
        title.applyTextSize(0, parent.resources.getDimensionPixelSize(flipboard.app.R.dimen.text_size_title))
        title.typeface = FlipboardManager.instance.normalTypeface
    }
}
