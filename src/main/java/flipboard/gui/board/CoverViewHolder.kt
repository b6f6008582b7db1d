/*
 * Holds the views of one cover row in a RecyclerView, each found in itemView by resource id
 * through the bindView delegate. The fields cover a single headline with its smart icons, byline
 * and inside text, plus second- and third-article title and publisher views with their divider and
 * holder layouts, which an adapter fills and shows as needed.
 */
package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R

import flipboard.gui.FLMediaView

/**
 * Cover item holder
 */
class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The delegate looks each view up by id in itemView, so every id below must exist in the
     * inflated cover layout or reading the field fails.
     */
    val backgroundImageView: FLMediaView by bindView(R.id.headline_background)
    val smartIcon: ImageView by bindView(R.id.cover_smart_icon)
    val smartIconTop: ImageView by bindView(R.id.smart_icon_top)
    val articleTitleView: TextView by bindView(R.id.cover_article_title)
    val articlePublisherView: TextView by bindView(R.id.cover_article_publisher)
    val sourcesView: TextView by bindView(R.id.cover_article_byline)
    val insideTextView: TextView by bindView(R.id.cover_article_inside)
    /**
     * The fields from here to threeUpArticlePublisherView3 serve the two- and three-article
     * variants of the row.
     */
    val twoUpLayoutDivider: View by bindView(R.id.two_up_layout_divider)
    val twoUpArticleTitleView2: TextView by bindView(R.id.two_up_article_title_2)
    val twoUpArticlePublisherView2: TextView by bindView(R.id.two_up_article_publisher_2)
    val threeUpArticleTitleLayout: View by bindView(R.id.three_up_article_holder)
    val threeUpArticleTitleView2: TextView by bindView(R.id.three_up_article_title_2)
    val threeUpArticleTitleView3: TextView by bindView(R.id.three_up_article_title_3)
    val threeUpArticlePublisherLayout: View by bindView(R.id.three_up_article_publisher_holder)
    val threeUpArticlePublisherView2: TextView by bindView(R.id.three_up_article_publisher_2)
    val threeUpArticlePublisherView3: TextView by bindView(R.id.three_up_article_publisher_3)
    /**
     * The overflow button has no click handling here; whoever binds the holder sets it.
     */
    val overflowButton: ImageView by bindView(R.id.cover_overflow_button)
}
