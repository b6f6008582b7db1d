/*
 * Inflates the search result row layout to show one contributor, exposing its icon, name and
 * subtitle views for whoever binds the row.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView
import flipboard.app.R

/**
 * ViewHolder for contributor items in the ContentGuide.
 */
class ContentGuideContributorItem(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.content_guide_searchresult_item, parent, false)) {

    /**
     * All three views are looked up by id in the inflated row.
     */
    val resultIcon: ImageView by bindView(R.id.search_result_icon)

    val titleText: UsernameTextView by bindView(R.id.search_title_text)

    val subTitleText: FLStaticTextView by bindView(R.id.search_subtitle_text)
}
