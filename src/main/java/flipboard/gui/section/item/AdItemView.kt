package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.Load

/**
 * An ad's image (the asset chosen for the page) filling the view; a tap tells the ad server and
 * opens the ad's link (its hot spot's).
 */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SectionViewHolder {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var item: FeedItem? = null

    /** The ad whose video this view's ad plays, for a video ad. */
    var videoAd: Ad? = null
        private set

    init {
        addView(imageView)
    }

    fun bindAd(section: Section, adAsset: FLAdManager.AdAsset, navFrom: String) = bindAdAsset(section, adAsset, navFrom)

    fun bindAdAsset(section: Section, adAsset: FLAdManager.AdAsset, navFrom: String) {
        val asset = adAsset.asset
        if (asset?.drawable != null) {
            imageView.setImageDrawable(asset.drawable)
        } else {
            Load.with(context).load(asset?.url).into(imageView)
        }
        setOnClickListener {
            FLAdManager.trackAdClick(adAsset.ad?.click_value, adAsset.ad?.click_tracking_urls)
            FLAdManager.openAdLink(context, section, adAsset.ad, asset?.hot_spots?.firstOrNull()?.click_url)
        }
    }

    fun setVideoInfo(ad: Ad) {
        videoAd = ad
    }

    fun bind(section: Section, item: FeedItem?) {
        this.item = item
        tag = item
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(section: Section, item: FeedItem) = bind(section, item)
}
