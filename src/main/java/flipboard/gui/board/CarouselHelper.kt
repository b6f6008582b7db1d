/*
 * Builds the home carousel cover page for a section and keeps it in step with that section's items
 * and metadata. createSectionCover inflates the cover, fills it through updateCover, and redraws
 * it when a full fetch ends or the section's metadata changes. It also animates the cover and the
 * neighbouring pages while the flip view moves between the cover and page 1, and removes that
 * listener when the cover leaves the window. updateCover picks one representative item, then lays
 * out the two-up, three-up or sources area from the other titled posts. showOverflowMenu builds
 * the action sheet opened by the overflow button and by a long press.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.flip.PageWrapper
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.json.JsonSerializationWrapper
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ActionSheet
import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.bindView
import flipboard.util.reportError

/**
 * Tag set on the cover's outer frame; the flip listener compares page tags to it so the cover is
 * never shrunk with the other pages.
 */
private var coverTag = "home_carouse_cover"
/**
 * One evaluator is shared by every cover's animation; evaluate returns start + fraction * (end -
 * start).
 */
private val floatEvaluator = FloatEvaluator()

/**
 * Linear interpolation, e.g. progress 0.5 from 1 to 1.2 gives 1.1.
 */
fun interpolateFloat(animationProgress: Float, start: Float, end: Float) =
        floatEvaluator.evaluate(animationProgress, start, end)

fun getCoverTag(): String = coverTag

/**
 * Caps a colour channel at 0x80 so a colour taken from an image stays dark, e.g. (200, 60, 255)
 * becomes (128, 60, 128).
 */
private fun clampColorChannel(channel: Int): Int =
        if (channel > 0x80) 0x80 else channel

fun createSectionCover(activity: FlipboardActivity, flipView: FlipView, section: Section): View {
    val coverTopMargin = activity.resources.getDimensionPixelSize(R.dimen.board_carousel_cover_top_margin)
    val statusBarHeight = activity.resources.getDimensionPixelSize(R.dimen.status_bar_height)
    val internalTopMargin = activity.resources.getDimensionPixelSize(R.dimen.board_carousel_cover_internal_top_margin)
    val coverPadding = activity.resources.getDimensionPixelSize(R.dimen.board_carousel_cover_padding)

    // Inflated with no parent; the view is attached later to the inner frame built at the end of
    // this function.
    val holder = CoverViewHolder(activity.layoutInflater.inflate(R.layout.carousel_section_cover, null))

    updateCover(activity, holder, section)

    // The events of a fetch (one per item) are kept until the main thread takes them.
    section.itemEventBus.events()
            .onBackpressureBuffer()
            .observeOnMain()
            .bindView(holder.itemView)
            .subscribe {
                // Abbreviated fetches are skipped, so the cover is rebuilt only after a full fetch
                // has ended.
                if (it.message == Section.SectionItemMessage.FETCH_ENDED && !it.abbreviated)
                    updateCover(activity, holder, section)
            }

    Section.sectionEventBus.events()
            .filter { it.section.matches(section) }
            .observeOnMain()
            .bindView(holder.itemView)
            .subscribe { event ->
                if (event is Section.SectionEvent.MetaModified)
                    updateCover(activity, holder, section)
            }

    holder.overflowButton.setOnClickListener {
        showOverflowMenu(activity, section, MethodEventData.overflow_menu)
    }

    holder.backgroundImageView.setOnClickListener {
        // Index 0 is the cover, so a count above 1 means a first page exists to flip to; otherwise
        // a warning is reported with the section's state and nothing flips.
        if (flipView.adapter.count > 1)
            flipView.setCurrentItem(1, true)
        else
            reportError(RuntimeException("Trying to flip into empty magazine"), FlipboardUtil.ErrorSeverity.WARNING, "Section has ${section.items.size} items. Adapter count is ${flipView.adapter.count}. EOF: ${section.isExhausted}. \n\nSection:\n ${JsonSerializationWrapper.toJson(section.tocSection)}")
    }

    holder.backgroundImageView.setOnLongClickListener {
        showOverflowMenu(activity, section, MethodEventData.long_press)
        // Returning true consumes the long press, so the click listener does not also flip the
        // view.
        true
    }

    // Reused on every progress callback to hold the image view's coordinates without allocating a
    // new array each frame.
    val backgroundImageViewOffsetInFlipview = IntArray(2)

    // While flipping between the cover and the first page, the cover grows to fill the flip view and the other pages shrink to the cover's size.
    val progressChangeListener = object : FlipView.OnFlipProgressChangeListener {
        override fun onProgressChange(progress: Float, fromPosition: Int, toPosition: Int) {
            // Reacts to flips back onto the cover and to the flip from the cover to page 1; all
            // other page changes leave the views as they are.
            if (toPosition == 0 || (fromPosition == 0 && toPosition == 1)) {
                // Position 0 means the cover is at rest and 1 means fully grown. Flipping back
                // with progress 0.25 gives 0.75.
                val position = if (toPosition == 0) 1f - progress else progress
                val backgroundImageViewYInFlipview = AndroidUtil.getCoordinatesOfViewRelativeToParent(holder.backgroundImageView, flipView, backgroundImageViewOffsetInFlipview)[1]

                // The current translationY is subtracted from the measured offset before the
                // result is scaled by position.
                val distanceUntilInline = backgroundImageViewYInFlipview - holder.itemView.translationY
                // At position 1 the cover is scaled so the image view matches the flip view, e.g.
                // 1080 / 900 gives 1.2.
                holder.itemView.scaleX = interpolateFloat(position, 1f, flipView.width.toFloat() / holder.backgroundImageView.width)
                holder.itemView.scaleY = interpolateFloat(position, 1f, flipView.height.toFloat() / holder.backgroundImageView.height)
                holder.itemView.translationY = position * -distanceUntilInline

                val backgroundImageViewWidthRatioInFlipview = holder.backgroundImageView.width.toFloat() / flipView.width
                for (i in (0..flipView.childCount - 1)) {
                    val childView = flipView.getChildAt(i) as? PageWrapper ?: continue
                    if (childView.pageView.tag != getCoverTag()) {
                        // Other pages run the opposite way: at position 0 they shrink to the image
                        // view's width ratio, at 1 they are full size. Height uses the same factor
                        // so they keep their aspect ratio.
                        childView.scaleX = interpolateFloat(position, backgroundImageViewWidthRatioInFlipview, 1f)
                        childView.scaleY = childView.scaleX
                    }
                }
            }
        }
    }
    // Registered on a flip view that outlives the cover, which is why the detach listener below
    // removes it.
    flipView.addOnFlipProgressChangeListener(progressChangeListener)

    holder.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View) {
            // The listener removes itself first, then unhooks the flip listener so a detached
            // cover is no longer scaled or moved.
            v.removeOnAttachStateChangeListener(this)
            flipView.removeOnFlipProgressChangeListener(progressChangeListener)
        }

        override fun onViewAttachedToWindow(v: View) {
        }
    })

    return FrameLayout(activity).apply {
        // Pushes the cover below the status bar and the two top margins.
        setPadding(0, coverTopMargin + statusBarHeight + internalTopMargin, 0, 0)
        // Clipping is off at both frame levels so the scaled and translated cover can draw outside
        // its frame during the flip.
        setClipChildren(false)
        setClipToPadding(false)
        tag = getCoverTag()
        addView(FrameLayout(activity).apply {
            setPadding(coverPadding * 2, 0, coverPadding * 2, coverPadding)
            setClipChildren(false)
            setClipToPadding(false)
            addView(holder.itemView)
        })
    }
}

fun updateCover(activity: FlipboardActivity, holder: CoverViewHolder, section: Section) {
    // Group items are flattened into their children, and only titled posts are kept. The sequence
    // is lazy, so each terminal call below walks section.items again.
    val flattenItems = section.items
            .asSequence()
            .flatMap { if (it.isGroup) it.items?.asSequence() ?: emptySequence() else sequenceOf(it) }
            .filter { it.isPost && !it.title.isNullOrEmpty() }
    val imageItem = flattenItems
            .filter { it.hasImage() }
            .firstOrNull()
    val imageOrPostItem = flattenItems
            .firstOrNull()
    // Prefers the first titled post with an image, then the first titled post, then the section's
    // tocItem. It is null only when all three are missing.
    val representativeItem = imageItem ?: imageOrPostItem ?: section.tocItem

    (holder.backgroundImageView as View as? ViewGroup)?.let { mediaView ->
        if (mediaView.getChildAt(0) is FLFlippableVideoView) {
            // A flippable video view at index 0 of the media view is removed before the image is
            // loaded into it.
            mediaView.removeViewAt(0)
        }
    }

    Load.with(activity)
            .placeholder(R.drawable.imageposition)
            .load(representativeItem?.availableImage)
            .into(holder.backgroundImageView)

    holder.articleTitleView.setTextOrGone(representativeItem?.title)
    if (ExperimentFlags.showPublisherOnCarouselCover && representativeItem != null) {
        holder.articlePublisherView.setTextOrGone(ItemDisplayUtil.getPublisherText(representativeItem))
    } else {
        holder.articlePublisherView.visibility = View.GONE
    }

    // The inside text view is shown only when the chosen item has a non-empty title.
    holder.insideTextView.visibility = if (!representativeItem?.title.isNullOrEmpty()) View.VISIBLE else View.GONE

    val sources = section.getTopicTitles() + section.getPublishers() + section.getSites()
    // Drops the entry equal to the section's own title, removes duplicates and keeps at most four.
    // The fourth is never shown; it only signals that more exist.
    val sourcesSet = sources
            .filter { it != section.displayTitle }
            .distinct()
            .take(4)
            .toSet()
    val withoutHeadline = sourcesSet
            .take(3)
    if (withoutHeadline.isEmpty()) {
        holder.sourcesView.text = null
        holder.sourcesView.visibility = View.INVISIBLE
    } else {
        // With four kept sources, three are joined with commas and the "and more" text is
        // appended; with three or fewer, no suffix is added.
        val more = if (sourcesSet.size > withoutHeadline.size)
            " ${activity.getString(R.string.stories_provenance_and_more)}"
        else ""

        holder.sourcesView.text = withoutHeadline.joinToString(postfix = more)
        holder.sourcesView.visibility = View.VISIBLE
    }

    // The experiment flag, when set, overrides the configured default count of items on the cover.
    val numberOfItems = ExperimentFlags.numberOfItemsOnHomeCarouselCover ?: getConfigSetting().NumberOfItemsOnHomeCarouselCoverDefault
    if (section.isBoard || section.isMagazine) {
        // Only boards that are not the root board get a customize icon. The single-item layout
        // uses smartIcon, and larger layouts use smartIconTop.
        if (section.isBoard && !section.isRootBoard) {
            holder.smartIcon.visibility = if (numberOfItems == 1) View.VISIBLE else View.GONE
            holder.smartIconTop.visibility = if (numberOfItems > 1) View.VISIBLE else View.GONE
            holder.smartIcon.setOnClickListener {
                showCustomizationSheet(activity, section, MethodEventData.cover, "home_carousel")
            }
            holder.smartIconTop.setOnClickListener {
                showCustomizationSheet(activity, section, MethodEventData.cover, "home_carousel")
            }
        } else {
            holder.smartIcon.visibility = View.GONE
            holder.smartIconTop.visibility = View.GONE
        }
    } else {
        holder.smartIcon.visibility = View.GONE
        holder.smartIconTop.visibility = View.GONE
    }
    // Up to two further titled posts, skipping the one already shown as the headline.
    val itemsAfterHeadline = flattenItems
            .filterNot { it == representativeItem }
            .take(2)
            .toList()
    // The two-up layout needs one extra item and the three-up layout needs two. With fewer, or
    // with any other count, the else branch hides both layouts.
    if (numberOfItems == 2 && itemsAfterHeadline.isNotEmpty()) {
        holder.sourcesView.visibility = View.GONE
        holder.twoUpLayoutDivider.visibility = View.VISIBLE
        holder.twoUpArticleTitleView2.setTextOrGone(itemsAfterHeadline[0].title)
        holder.twoUpArticlePublisherView2.setTextOrGone(ItemDisplayUtil.getPublisherText(itemsAfterHeadline[0]))
    } else if (numberOfItems == 3 && itemsAfterHeadline.size >= 2) {
        holder.insideTextView.visibility = View.GONE
        holder.sourcesView.visibility = View.GONE
        holder.threeUpArticlePublisherLayout.visibility = View.VISIBLE
        holder.threeUpArticleTitleLayout.visibility = View.VISIBLE

        // Without an image the background stays light gray. With an image, its first dominant
        // colour is darkened by clampColorChannel, or the brand colour is used if it has none.
        var bgColor = ContextCompat.getColor(activity, R.color.gray_xxlight)
        val images = representativeItem?.availableImage
        if (images != null) {
            val dominantColors = images.dominantColors
            bgColor = if (dominantColors.isNotEmpty()) {
                val dominantColor = dominantColors[0]
                Color.rgb(clampColorChannel(Color.red(dominantColor)),
                        clampColorChannel(Color.green(dominantColor)),
                        clampColorChannel(Color.blue(dominantColor)))
            } else {
                ContextCompat.getColor(activity, R.color.brand)
            }
        }

        holder.threeUpArticlePublisherLayout.setBackgroundColor(bgColor)
        holder.threeUpArticleTitleLayout.setBackgroundColor(bgColor)

        holder.threeUpArticleTitleView2.text = itemsAfterHeadline[0].title
        holder.threeUpArticlePublisherView2.text = ItemDisplayUtil.getPublisherText(itemsAfterHeadline[0])

        holder.threeUpArticleTitleView3.text = itemsAfterHeadline[1].title
        holder.threeUpArticlePublisherView3.text = ItemDisplayUtil.getPublisherText(itemsAfterHeadline[1])
    } else {
        holder.twoUpLayoutDivider.visibility = View.GONE
        holder.twoUpArticleTitleView2.visibility = View.GONE
        holder.twoUpArticlePublisherView2.visibility = View.GONE
        holder.threeUpArticlePublisherLayout.visibility = View.GONE
        holder.threeUpArticleTitleLayout.visibility = View.GONE
    }
}

fun showOverflowMenu(activity: FlipboardActivity, section: Section, navMethod: MethodEventData) {
    // Board and magazine sections each get their own carousel options. Reorder favourites is
    // always added, and section actions are added unless the section is cover stories.
    with(ActionSheet(activity)) {
        if (section.isBoard) {
            addBoardCarouselOverflowOptions(activity, section, navMethod, "home_carousel")
        } else if (section.isMagazine) {
            addMagazineCarouselOverflowOptions(activity, section, navMethod, "home_carousel")
        }
        addAction(activity.getString(R.string.overflow_menu_reorder_favorites)) {
            // The bottom sheet is dismissed before the reorder dialog is shown.
            activity.bottomSheetLayout.dismissSheet()
            FavoritesReorderPresenter(activity, section, navMethod).showDialog()
        }
        if (!section.isCoverStories) {
            addSectionActions(activity, section, navMethod, "home_carousel")
        }

        show()
    }
}
