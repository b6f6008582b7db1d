/*
 * Shows a feed group's children as a horizontally paged carousel over a panning background image,
 * and logs ad and usage metrics while it is on screen. bindItem builds a flat list of carousel
 * entries and hands it to the CarouselView, which then calls getItemView to build each page. Page
 * callbacks move the background and time each page view, and setVisible starts or stops that
 * timing, panning and video for the current page. The callbacks share lastPosition, the two start
 * times and numberOfUniqueDisplay. bindItem, setViewFlags and the listener setters must run before
 * any page is built or selected, because they fill lateinit fields.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import butterknife.bindView

import flipboard.app.R
import flipboard.app.flipping.FlipUtil
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindView

class StoryBoardCarousel(context: Context) : FrameLayout(context), ViewPager.OnPageChangeListener, CarouselView.ViewAdapter<StoryBoardCarousel.StoryBoardCarouselItem>, SectionViewHolder, FLViewIntf {

    private lateinit var section: Section
    var feedItem: FeedItem? = null
	private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags

	/**
	 * Entries in carousel order: one per page of a multi-page child, one per other child, plus
	 * companion ads. Its indices are the positions that setVisible, startPageView, endPageView and
	 * onPageSelected receive.
	 */
	lateinit private var carouselItems: List<StoryBoardCarouselItem>

	fun getPageView(position: Int): View? = null

	/**
	 * Only assigned here, so it stays 0. It is the pageIndex of a child's first page, and
	 * startPageView logs display metrics only on such entries.
	 */
	var defaultIndex = 0
		private set
	var viewedMetric: String? = null
	var lastPositionOffsetPixels = 0
	/**
	 * Timer for the whole carousel, where -1 means not running. It is paired with viewStartTime,
	 * the timer for the current page, which endPageView only uses when positive.
	 */
	var storyBoardStartTime: Long = -1
	var viewStartTime: Long = -1
	/**
	 * Carousel positions of the first and last page of a multi-page child. With several such
	 * children the start is set at each child's first page and the end at each page, so the last
	 * child wins. Both stay -1 when there is none.
	 */
	var multiPageStartIndex = -1
	var multiPageEndIndex = -1
	/**
	 * Stays -1 until the first onPageSelected, and setVisible does nothing while it is negative.
	 */
	var lastPosition = -1
	/**
	 * Highest position passed to endPageView, reported with the carousel's viewed metric.
	 */
	var numberOfUniqueDisplay = defaultIndex

	val carouselView: CarouselView by bindView(R.id.item_carousel)
	val panningBackgroundImageView: PanningImageView by bindView(R.id.storyboard_background)

	lateinit var storyBoardClickListener: View.OnClickListener
	lateinit var storyBoardLongClickListener: View.OnLongClickListener
	lateinit var onHorizontalPageChange: () -> Unit


	/**
	 * Each constructor sets exactly one of item or ad. getItemView treats a null item as an ad
	 * entry.
	 */
	class StoryBoardCarouselItem
	{
		val item: FeedItem?
		var pageIndex = -1
		val ad: Ad?

		constructor(item: FeedItem, pageIndex: Int)
		{
			this.item = item
			this.ad = null
			this.pageIndex = pageIndex
		}

		constructor(ad: Ad, pageIndex: Int)
		{
			this.item = null
			this.ad = ad
			this.pageIndex = pageIndex
		}
	}

	init {
		LayoutInflater.from(getContext()).inflate(R.layout.item_carousel, this)
	}

	override fun getItemPosition(item: StoryBoardCarouselItem): Int {
		return 0
	}

	/**
	 * Branches are tried in order: muted child (a placeholder with muted text), multi-page child,
	 * image with overlay customizations, then the generic section view. Entries with no feed item
	 * become ad views. Overlay pages get the header height and the rest of the parent's height,
	 * e.g. parent 1000 with header 120 gives 120 and 880.
	 */
	override fun getItemView(storyBoardCarouselItem: StoryBoardCarouselItem, itemView: View?, parent: ViewGroup): View {
		val item = storyBoardCarouselItem.item
		val pageIndex = storyBoardCarouselItem.pageIndex
		val view: View

		if (item != null) {
			val isMuted = FlipboardManager.instance.user.isMuted(item)
			if (isMuted) {
				val pivView = GenericSectionItemView(context, this)
				val tv = pivView.view.findViewById<View>(R.id.row_item_section_link_text) as FLTextIntf
				tv.setText(resources.getString(R.string.this_item_is_muted))
				view = pivView.view
				view.setOnClickListener(storyBoardClickListener)
				view.setOnLongClickListener(storyBoardLongClickListener)
			} else if (item.isMultiPage) {
				// Only a multi-page child's first page sets the shared background image.
				if (pageIndex == 0) {
					this.panningBackgroundImageView.setImage(item.image)
				}
				val overlayView = OverlayItemView(context)
				overlayView.setHeights(this.carouselView.headerHeight, parent.measuredHeight - this.carouselView.headerHeight)
				overlayView.setIndex(pageIndex)
				overlayView.bindItem(section, item)
				view = overlayView
			} else if (item.isImage && item.overlayCustomizations.isNotNullOrEmpty()) {
				val overlayView = OverlayItemView(context)
				overlayView.setHeights(this.carouselView.headerHeight, parent.measuredHeight - this.carouselView.headerHeight)
				overlayView.setIndex(pageIndex)
				overlayView.bindItem(section, item)
				view = overlayView
			} else {
				val itemViewHolder = SectionViewAdapter.getViewForItem(LayoutInflater.from(context), parent, section, item, storyBoardViewFlags, storyBoardClickListener, storyBoardLongClickListener)
				itemViewHolder.bindItem(section, item)
				itemViewHolder.view.setOnClickListener(storyBoardClickListener)
				itemViewHolder.view.setOnLongClickListener(storyBoardLongClickListener)
				// A click on child position 0 is forwarded as a click on the holder's own view.
				itemViewHolder.setChildClickListener(0, View.OnClickListener { storyBoardClickListener.onClick(itemViewHolder.view) })
				itemViewHolder.shouldShowHeader(this.carouselView.headerHeight)
				view = itemViewHolder.view
			}
		} else {
			val adItemView = View.inflate(context, R.layout.list_item_ad, null) as AdItemView
			val carouselAd = storyBoardCarouselItem.ad
			val bestAssetToDisplay = carouselAd?.getBestAssetToDisplay(width, height, false)
			adItemView.bindAdAsset(section, FLAdManager.AdAsset(carouselAd, bestAssetToDisplay), "layout")
			adItemView.bind(section, carouselAd?.item)
			view = adItemView
		}
		return view
	}

	override fun getItem() = feedItem

	override fun getView() = this

	fun isRecyclable() = false

	private fun getComponentView() = null

	override fun setChildClickListener(position: Int, onClickListener: View.OnClickListener) {}

	override fun shouldShowHeader(headerHeight: Int) = false

	fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
		storyBoardViewFlags = itemViewFlags
	}

	override fun bindItem(section: Section, item: FeedItem) {
		this.feedItem = item
		this.section = section

		this.carouselView.setViewAdapter(this)
		this.carouselView.setOnPageChangeListener(this)

		val items = ArrayList<StoryBoardCarouselItem>()
		// Muted children are filtered only when the group has no flint ad. The filtered list
		// replaces item.items, so later lookups by child index see the filtered children.
		if (item.flintAd == null) {
			var filteredItems = item.items?.filter { !FlipboardManager.instance.user.isMuted(it) } ?: listOf()
			// in this case, all the items in this folder are muted, so default to something to display.
			if (filteredItems.isEmpty()) {
				// multi-level muted content.
				filteredItems = listOf(item.items?.firstOrNull() ?: FeedItem("status"))
			}
			item.items = filteredItems
		}

		item.items?.forEach { s ->
			s.parentGroup = this.feedItem

			// Example: a span of 3 reached when 2 entries exist adds positions 2, 3 and 4 with
			// pageIndex 0, 1 and 2. That sets multiPageStartIndex to 2 and multiPageEndIndex to 4.
			if (s.multiPageSpan > 0) {
				var pageNum = s.multiPageSpan
				var frameNum = this.defaultIndex
				while (pageNum > 0) {
					if (frameNum == this.defaultIndex) {
						multiPageStartIndex = items.size
					}
					multiPageEndIndex = items.size

					items.add(StoryBoardCarouselItem(s, frameNum++))
					--pageNum
				}
			} else {
				items.add(StoryBoardCarouselItem(s, this.defaultIndex))
			}
		}

		// Place companion ads in correct place in the carousel list
		val flintAd = item.flintAd
		flintAd?.companion_ads?.forEach { s ->
			if ((s.index < 0) && (s.index != CompanionAds.INDEX_LAST_CAROUSEL_ITEM) || s.companion_ad == null) {
				return@forEach
			}

			// A non-negative index counts feed children, not carousel positions, so it is mapped
			// to the first carousel entry of that child. The "last" case goes after every entry.
			val index = if (s.index >= 0) {
				getPositionOfItem(s.index, items)
			} else {
				items.size
			}

			// Each insert shifts later entries by one, so later companion ads are placed against a
			// list that already holds the earlier ones.
			items.add(index, StoryBoardCarouselItem(s.companion_ad!!, this.defaultIndex))
		}

		carouselItems = items
		this.carouselView.setItems(carouselItems)
		this.carouselView.bind(section, item)
	}

	/**
	 * Returns the position of the first entry whose item equals the child at index, or the list
	 * size if none matches. Example: children A (span 2) and B with index 1 gives entries A0, A1,
	 * B, so the result is 2. An index beyond the children throws from get.
	 */
	private fun getPositionOfItem(index: Int, carouselItems: List<StoryBoardCarouselItem>): Int {
		val flintItem = feedItem?.items?.get(index)
		var itemsPassed = 0

		carouselItems.forEach { item ->
			if (item.item == flintItem) {
				return itemsPassed
			} else {
				itemsPassed += 1
			}
		}
		return itemsPassed
	}

	/**
	 * On show, it starts both timers and resumes panning or video for the current page. On hide,
	 * the page view is ended first while viewStartTime is still set. The carousel's total viewed
	 * time is then logged with numberOfUniqueDisplay, and both timers are reset.
	 */
	override fun setVisible(visible: Boolean) {
		if (lastPosition >= 0) {
			val component = carouselView.getViewAt(lastPosition)
			if (visible) {
				storyBoardStartTime = SystemClock.elapsedRealtime()
				startPageView(lastPosition)
				if (component is OverlayItemView) {
					panningBackgroundImageView.startPanning()
				} else if (component is InlineVideoItemView) {
					component.playVideo()
				}
			} else if (feedItem != null) {
				// End page view needs to be called before setting start time = -1
				endPageView(lastPosition)
				if (feedItem?.adMetricValues?.viewed != null && storyBoardStartTime > 0) {
					FLAdManager.logAdMetricWithValue(feedItem?.adMetricValues?.viewed, SystemClock.elapsedRealtime() - storyBoardStartTime, numberOfUniqueDisplay)
				}

				viewStartTime = -1
				storyBoardStartTime = -1

				if (component is OverlayItemView) {
					panningBackgroundImageView.stopPanning()
				} else if (component is InlineVideoItemView) {
					component.pauseVideo()
				}
			}
		}
	}


	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Stop panning the background as soon as a flip starts
		FlipUtil
				.observeMessages(FlipUtil.Message.FLIP_STARTED).observeOnMain().bindView(this)
				.doOnNext { panningBackgroundImageView.stopPanning() }.subscribe()

		FlipboardManager.instance.user.eventBus.events().bindView(this).subscribe { carouselView.refresh() }
	}

    /**
     * Display metrics fire only on a child's first page. An album logs each of its children's
     * display metrics and clears viewedMetric. The page timer restarts for every entry, including
     * ads and later pages.
     */
    private fun startPageView(index: Int) {
        val pageIndex = carouselItems[index].pageIndex
        val item = carouselItems[index].item
        if (item != null && pageIndex == defaultIndex) {
            if (item.isAlbum) {
                item.items?.forEach{ s -> s.adMetricValues?.display?.let { FLAdManager.logAdMetric(it) } }
                viewedMetric = null
            } else {
                item.adMetricValues?.display?.let { FLAdManager.logAdMetric(it) }
                viewedMetric = item.adMetricValues?.viewed
            }
        }
        viewStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Viewed time is logged only for an in-range position with a running timer and a feed item, so
     * ad entries log nothing. The maximum is updated in every case.
     */
    private fun endPageView(index: Int) {
        if (index >= 0 && index < carouselItems.size && viewStartTime > 0) {
            carouselItems[index].item?.let {
                it.adMetricValues?.viewed?.let { FLAdManager.logAdMetricAtTime(it, SystemClock.elapsedRealtime() - viewStartTime) }
            }
        }

        if (index > numberOfUniqueDisplay) {
            numberOfUniqueDisplay = index
        }
    }

	override fun onPageScrollStateChanged(state: Int) {
	}

	/**
	 * offsetFactor slides the background off-screen outside the multi-page range. With start 2, a
	 * scroll position of 1.4 gives 0.6 of the width to the right, and 0.5 clamps to 1. With end 4,
	 * 4.3 gives -0.3. Inside the range the factor is 0, and the image pans by the pixel change
	 * since the last callback. With both indices at -1, every position gives -1.
	 */
	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

		val offsetPixelDiff = positionOffsetPixels - lastPositionOffsetPixels
		val scrolledPosition = position + positionOffset

		var offsetFactor = 0f // the amount to move over the background image - range from -1 to +1
		if (scrolledPosition < multiPageStartIndex) {
			offsetFactor = 0f + JavaUtil.clamp(multiPageStartIndex - scrolledPosition, 0f, 1f)
		} else if (scrolledPosition > multiPageEndIndex) {
			offsetFactor = JavaUtil.clamp(multiPageEndIndex - scrolledPosition, -1f, 0f)
		}

		// cancel the pan animation as soon as scrolling starts
		panningBackgroundImageView.stopPanning()
		panningBackgroundImageView.translationX = measuredWidth * offsetFactor
		if (offsetFactor != 0f) {
			// Recorded before returning, so the next pixel difference is taken from this callback.
			lastPositionOffsetPixels = positionOffsetPixels
			return
		}

		// if not scrolling, reset image pan
		if (positionOffsetPixels == 0) {
			panningBackgroundImageView.startPanning()
		} else {
			// if scrolling, continue the pan
			panningBackgroundImageView.stopPanning()
			// use the change in position as a metric for scrolling
			panningBackgroundImageView.panBy(offsetPixelDiff)
		}
		lastPositionOffsetPixels = positionOffsetPixels
	}


	/**
	 * Timers, video and the swipe event change only when the new position shows a different feed
	 * item. Moving between pages of one multi-page child changes none of them. The first selection
	 * only records the position.
	 */
	override fun onPageSelected(position: Int) {
        if (this.carouselView.viewCount > 0 && lastPosition >= 0) {
            val currentComponent = this.carouselView.getViewAt(lastPosition)
            val newComponent = this.carouselView.getViewAt(position)

            if (position != lastPosition && carouselItems[lastPosition].item !== carouselItems[position].item) {
                if (currentComponent != null && newComponent != null) {
                    if (newComponent is InlineVideoItemView) {
                        newComponent.playVideo()
                    }
                    if (currentComponent is InlineVideoItemView) {
                        currentComponent.pauseVideo()
                    }
                }
                endPageView(lastPosition)
                startPageView(position)
                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                event.set(UsageEvent.CommonEventData.nav_from, this.feedItem?.additionalUsage?.get("franchise_source"))
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)

                event.submit()
				onHorizontalPageChange()
            }
        }
        lastPosition = position
    }
}
