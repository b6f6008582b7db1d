/*
 * Holds a cover-stories tile inflated without attaching to parent, exposing its icon and title
 * views, which bindView looks up lazily.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.bindView

class ViewHolderSectionItem(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(flipboard.app.R.layout.cover_stories_tile, parent, false)) {
    val icon: ImageView by bindView(flipboard.app.R.id.cover_stories_icon_view)
    val titleText: UsernameTextView by bindView(flipboard.app.R.id.cover_stories_item_text)
}
