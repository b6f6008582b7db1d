/*
 * Inflates one contributor edit button row for a RecyclerView, leaving attachment to the parent to
 * the RecyclerView.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import butterknife.bindView
import flipboard.app.R

/**
 * ViewHolder for contributor edit button items in the ContentGuide.
 */
class ContentGuideContributorEditItem(parent: ViewGroup):
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_guide_contributor_edit_item, parent, false)) {

    /**
     * Looked up by id in this row's inflated layout.
     */
    val contributorEditButton: FLTextView by bindView(R.id.contributor_edit_button)
}
