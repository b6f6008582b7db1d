/*
 * Shows a promoted video ad card, either as a plain promoted video or, when the feed item carries
 * VAST data, with a VAST footer and call-to-action button. bindItem stores the section, item and
 * video info, fills the text and colours, and sets the vast flag that most later branches read.
 * onMeasure re-runs its setup only when the size changes: it picks the media file, decides between
 * vertical, blend and square layouts, gives the URL to the video view and installs click handlers,
 * then sizes the children that onLayout places. Player state events toggle the spinner, footer and
 * play button, and visibility callbacks feed impression, Moat and ad metric tracking.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import butterknife.bindView
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FLViewGroup
import flipboard.gui.board.AdHelper
import flipboard.gui.board.VastHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Load
import flipboard.util.MoatHelper
import flipboard.util.VideoUtil
import flipboard.util.ViewSessionTracker

class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FLViewGroup(context, attrs, defStyleAttr), SectionViewHolder, FLViewIntf, ViewSessionTracker.Callbacks {
    val promotedLabel: FLTextView by bindView(R.id.end_card_promoted_label)
    val videoFrame: FrameLayout by bindView(R.id.video_frame)
    val videoText: LinearLayout by bindView(R.id.video_text)
    val playButton: ImageView by bindView(R.id.play_button)
    val videoView: FLFlippableVideoView by bindView(R.id.video_view)
    val progressBar: ProgressBar by bindView(R.id.progress_bar)
    val fallbackImage: FLMediaView by bindView(R.id.fallback_image)
    val title: FLTextView by bindView(R.id.title)
    val description: FLTextView by bindView(R.id.subtitle)
    val callToActionView: FLTextView by bindView(R.id.cta)
    val vastCallToActionButton: FLTextView by bindView(R.id.vast_cta)
    val vastLabel: FLTextView by bindView(R.id.vast_disclosure_label)
    val vastFooterLayout: FrameLayout by bindView(R.id.vast_footer_layout)

    private val viewSessionTracker = ViewSessionTracker(this)
    /**
     * Five flags passed to both AdHelper.fireQuartileImpressions and VideoUtil.playVideo, so the
     * inline progress callback and the player opened on click share the same fired state.
     */
    private var firedQuartileImpressions = booleanArrayOf(false, false, false, false, false)
    private var moatTracker: NativeDisplayTracker? = null
    /**
     * Zero means setVisible has not run yet, which setVisible reads as "no elapsed time".
     */
    private var lastTrackedTime: Long = 0
    /**
     * Decided in onMeasure and then read by onLayout and updateColors.
     */
    private var isVertical: Boolean = false
    private var videoUrl: String? = null
    /**
     * Set by the first trackImpressions call so that later calls do nothing.
     */
    private var impressionTracked: Boolean = false

    var vast: Boolean = false
    var feedItem: FeedItem? = null
    var videoInfo: Ad.VideoInfo? = null
    var section: Section? = null
    var blend: Boolean = false
        set(value) {
            field = value
            updateColors()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        updateColors()

        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The work happens in doOnNext, and SubscriberAdapter only keeps the stream subscribed for
        // this view.
        videoView.videoStateObservable.doOnNext { videoStateEvent ->
            videoStateEvent.type?.run {
                when (this) {
                    // Once the player has a state, the spinner goes away and the footer or the
                    // play button and promoted label show, matching the rule in showFallbackImage.
                    FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Paused, FLFlippableVideoView.Message.Stopped -> {
                        if (vast) {
                            vastFooterLayout.visibility = View.VISIBLE
                            playButton.visibility = View.GONE
                            promotedLabel.visibility = View.GONE
                        } else {
                            vastFooterLayout.visibility = View.GONE
                            playButton.visibility = View.VISIBLE
                            promotedLabel.visibility = View.VISIBLE
                        }

                        progressBar.visibility = View.GONE
                    }
                    FLFlippableVideoView.Message.Preparing -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.Message.Error -> {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                        // The poster is only swapped in when the item has a poster image;
                        // otherwise the view stays as it was after the error.
                        feedItem?.posterImage?.let {
                            showFallbackImage()
                        }
                    }
                    else -> {}
                }
            }
        }.subscribe(SubscriberAdapter<FLFlippableVideoView.VideoStateEvent>())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // The setup runs only when the size differs from the last measured one; measuredWidth
        // starts at 0, so the first non-empty pass always runs it.
        if (width != this.measuredWidth || height != this.measuredHeight) {
            // For non-VAST items this chain is null, so mediaFile is null and the videoInfo flag
            // decides.
            val mediaFile = VastHelper.bestMediaFile(feedItem?.vast?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles)
            isVertical = when {
                mediaFile != null -> {
                    // Vertical when the view's height/width ratio is within 0.2 of the media's,
                    // e.g. a 1080x1920 view (1.78) with a 720x1280 file (1.78) is vertical, but
                    // with a 640x360 file (0.56) it is not; blend cards with a media file are
                    // never vertical.
                    !blend && Math.abs(height.toFloat() / width - mediaFile.height.toFloat() / mediaFile.width) < 0.2f
                }
                videoInfo?.vertical == true -> true
                else -> false
            }
            // Prefers the VAST media URI and falls back to the poster's video URL.
            videoUrl = mediaFile?.uri ?: feedItem?.posterImage?.videoURL
            // The crop rule is inverted between modes: VAST crops vertical videos, non-VAST crops
            // non-vertical ones.
            videoView.setCropToFit(if (vast) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.foreground_vertical_video)
            }

            // A missing URL logs an unwanted event and shows the poster instead of the player.
            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl)
            } else {
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_null_while_showing")
                showFallbackImage()
            }

            if (vast && videoUrl != null) {
                setOnClickListener(object : OnClickListener {
                    override fun onClick(view: View) {
                        val videoDuration = videoView.duration
                        // Less than 500 ms from the end counts as finished, so the player gets -1,
                        // as it also does when the duration is 0 or less.
                        val isNearEnd = videoDuration - videoView.currentPosition < 500
                        val playbackTimeMs = if (videoDuration > 0 && !isNearEnd) videoView.currentPosition else -1
                        VideoUtil.playVideo(context, this@VideoAdItemView, feedItem, videoUrl, videoInfo?.metric_values,
                                isVertical, playbackTimeMs, firedQuartileImpressions, section)
                    }
                })
                videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
                    override fun onProgress(progress: Int) {
                        // Each progress tick is checked against the shared flags so quartile
                        // impressions can be fired from inline playback.
                        AdHelper.fireQuartileImpressions(progress, videoInfo?.metric_values, VastHelper.getTracking(feedItem), firedQuartileImpressions)
                    }
                })
            } else {
                if (videoUrl != null) {
                    // For non-VAST cards a tap on the video frame opens the video, while taps on
                    // the rest of the card or the text go to the ad link below.
                    videoFrame.setOnClickListener(object : OnClickListener {
                        override fun onClick(view: View) {
                            videoInfo?.let {
                                VideoUtil.openVideo(context, it, section)
                            }
                        }
                    })
                }

                // The click is tracked before the link opens, using the item's own click tracking
                // URLs.
                val onClickListener = OnClickListener {
                    val clickValue = feedItem?.clickValue
                    FLAdManager.trackAdClick(clickValue, feedItem?.clickTrackingUrls)
                    FLAdManager.openAdLink(context, section, feedItem?.flintAd, feedItem?.sourceURL)
                }
                this@VideoAdItemView.setOnClickListener(onClickListener)
                videoText.setOnClickListener(onClickListener)
            }

            // Blend cards that are not vertical get the light CTA and label colours.
            if (blend && !isVertical) {
                vastCallToActionButton.setTextColor(ContextCompat.getColor(context, R.color.blend_card_vast_cta_font_color_normal))
                vastCallToActionButton.setBackgroundResource(R.drawable.blend_card_vast_cta_background)
                vastLabel.setTextColor(ContextCompat.getColor(context, R.color.style_guide_white))
            }
        }

        // The label and footer are measured first because their heights decide how much room the
        // video and text get.
        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // let the video and text measure themselves to fill up rest of the space
        val rest = height - promotedLabel.measuredHeight - vastFooterLayout.measuredHeight
        // Example: height 1000, label 50, footer 0 gives rest 950 and a cap of 760; width 800 is
        // larger, so the video is 760x760, while width 700 gives 700x700.
        val maxHeightForSquare = (rest * .8).toInt()
        var larger = false
        val videoWidth: Int
        val videoHeight: Int
        when {
            isVertical -> {
                // Vertical ads fill the whole view
                videoWidth = width
                videoHeight = height
            }
            blend -> {
                videoWidth = width
                videoHeight = rest
            }
            else -> {
                // Square video frame, capped at 80% of the remaining height
                larger = width > maxHeightForSquare
                videoWidth = if (larger) maxHeightForSquare else width
                videoHeight = videoWidth
            }
        }
        // Measures videoText now so its height is known for the overflow check below.
        applyTextPadding(larger, widthMeasureSpec, rest)
        val videoDimension = MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY)

        // Check if it overflows view bounds
        val videoFrameHeightSpec = if (!isVertical && height <= videoText.measuredHeight + videoHeight) {
            // Use the larger text sizes and give the video frame what is left.
            applyTextPadding(true, widthMeasureSpec, rest)
            // The text was re-measured at the larger size, and the frame takes the height that is
            // left, e.g. rest 950, footer 0 and text 300 give a frame of 650.
            View.MeasureSpec.makeMeasureSpec(rest - videoText.measuredHeight - vastFooterLayout.measuredHeight,
                    View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        }
        // The width spec stays videoWidth even when the height was cut to fit.
        measureChildView(videoFrame, videoDimension, videoFrameHeightSpec)

        setMeasuredDimension(width, height)
    }

    private fun applyTextPadding(larger: Boolean, widthMeasureSpec: Int, rest: Int) {
        // VAST cards skip this, so videoText is not re-measured and keeps its earlier measured
        // height (0 if never measured) in the overflow check.
        if (!vast) {
            val resources = resources
            val textSize: Int
            val subtitleTextSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int
            if (larger) {
                textSize = resources.getDimensionPixelSize(R.dimen.disclosure_text_size_larger)
                subtitleTextSize = resources.getDimensionPixelSize(R.dimen.subtitle_text_size_larger)
                horizontalPadding = resources.getDimensionPixelSize(R.dimen.video_text_horizontal_padding_larger)
                verticalPadding = resources.getDimensionPixelSize(R.dimen.video_text_vertical_padding_larger)
            } else {
                textSize = resources.getDimensionPixelSize(R.dimen.disclosure_text_size)
                subtitleTextSize = resources.getDimensionPixelSize(R.dimen.subtitle_text_size)
                horizontalPadding = resources.getDimensionPixelSize(R.dimen.video_text_horizontal_padding)
                verticalPadding = resources.getDimensionPixelSize(R.dimen.video_text_vertical_padding)
            }

            title.applyTextSize(0, textSize)
            description.applyTextSize(0, subtitleTextSize)
            callToActionView.applyTextSize(0, subtitleTextSize)

            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            // The height is UNSPECIFIED so the text block takes its natural height, which
            // onMeasure then compares with the space left.
            measureChildView(videoText, widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec(rest, android.view.View.MeasureSpec.UNSPECIFIED))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val leftPad = paddingLeft
        val rightPad = width - paddingRight
        val height = bottom - top

        // VAST has three layouts: vertical with the footer over the bottom of a full video, square
        // with the footer under the video, and blend with both centred.
        if (vast) {
            if (isVertical) {
                layoutChildFromBottom(vastFooterLayout, height - paddingBottom, leftPad, rightPad, android.view.Gravity.CENTER_VERTICAL)
                layoutChildFromTop(videoFrame, 0, 0, width, android.view.Gravity.CENTER)
            } else if (!blend) {
                // Square VAST cards push the video down by card_spacing.
                videoFrame.setPadding(0, resources.getDimensionPixelSize(R.dimen.card_spacing), 0, 0)
                layoutChildFromTop(videoFrame, 0, 0, width, android.view.Gravity.CENTER)
                // The footer top uses the video view's current height plus the footer's own top
                // padding.
                layoutChildFromTop(vastFooterLayout, videoView.height + vastFooterLayout.getPaddingTop(), 0, width, android.view.Gravity.CENTER)
            } else {
                val padding = resources.getDimensionPixelSize(R.dimen.previous_card_height)
                val paddingVertical = resources.getDimensionPixelSize(R.dimen.card_top_bottom_margin)
                // Blend VAST cards set their own padding during layout, and the footer gets the
                // same value as top padding.
                setPadding(padding, paddingVertical, padding, paddingVertical)
                vastFooterLayout.setPadding(0, padding, 0, 0)

                // Example: height 1000, frame 600 and footer 200 leave 200, so the video starts at
                // 100.
                val extraSpace = height - (videoFrame.getMeasuredHeight() + vastFooterLayout.measuredHeight)
                // The video is centred vertically in the spare space. The footer starts below the
                // video, at the offset returned by layoutChildFromTop.
                val footerTop = (extraSpace / 2).let { it + layoutChildFromTop(videoFrame, it, 0, width, android.view.Gravity.CENTER) }
                layoutChildFromTop(vastFooterLayout, footerTop, 0, width, android.view.Gravity.CENTER)
            }
        } else {
            // Non-VAST cards always put the promoted label at the top.
            layoutChildFromTop(promotedLabel, 0, leftPad, rightPad, android.view.Gravity.NO_GRAVITY)

            if (isVertical) {
                // Vertical text is anchored a fixed offset above the bottom, over the full-size
                // video.
                layoutChildFromBottom(videoText, height - resources.getDimensionPixelSize(R.dimen.vertical_video_text_bottom_offset),
                        leftPad, rightPad, android.view.Gravity.CENTER_VERTICAL)
                layoutChildFromTop(videoFrame, 0, 0, width, android.view.Gravity.CENTER)
            } else {
                // The frame is laid out first, so videoText goes below where it is on this pass.
                layoutChildFromTop(videoFrame, promotedLabel.bottom, 0, width, android.view.Gravity.CENTER)
                layoutChildFromTop(videoText, videoFrame.bottom, leftPad, rightPad, android.view.Gravity.CENTER_VERTICAL)
            }
        }
    }

    override fun trackImpressions() {
        // Only VAST cards are tracked here, and only once per view.
        if (vast && !impressionTracked) {
            impressionTracked = true
            feedItem?.flintAd?.let { ad ->
                val urls = mutableListOf<String>()
                ad.impression_tracking_urls?.run { urls.addAll(this) }
                feedItem?.vast?.Ad?.Impression?.run { urls.addAll(this) }
                FLAdManager.trackImpression(ad.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, urls)
            }
        }
    }

    override fun setVisible(visible: Boolean) {
        viewSessionTracker.setVisible(visible)
        videoView.setVisible(visible)

        // The first call reports 0 ms; later calls report the time since the previous call.
        val elapsedTime = if (lastTrackedTime < .01) 0L else SystemClock.elapsedRealtime() - lastTrackedTime
        // The tracker returned by MoatHelper is kept and passed back in on the next visibility
        // change.
        moatTracker = MoatHelper.trackNativeDisplay(this, moatTracker, feedItem?.flintAd, visible, section, elapsedTime, "layout")
        lastTrackedTime = SystemClock.elapsedRealtime()
    }

    /**
     * Replaces the player with the poster image and sets the footer, play button and label the
     * same way as the Playing/Paused/Stopped handler.
     */
    fun showFallbackImage() {
        Load.with(context).load(feedItem?.posterImage?.mediumURL).into(fallbackImage)

        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE

        if (vast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
            promotedLabel.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            promotedLabel.visibility = View.VISIBLE
        }
    }

    override fun onVisibleDuration(videoPositionMs: Long) {
        videoInfo?.metric_values?.loops?.let {
            if (videoView.visibility == View.VISIBLE) {
                // Logs the loop count plus one and resets the counter, so the next session counts
                // from zero.
                FLAdManager.logAdMetricAtTime(it, (videoView.loopCount + 1).toLong())
                videoView.resetLoopCount()
            }
        }

        videoInfo?.metric_values?.playback_duration?.let { playbackDuration ->
            val videoPositionSeconds = videoView.totalWatchedTime
            // Playback duration is only logged when the watched total is above 1.
            if (videoPositionSeconds > 1) FLAdManager.logAdMetricAtTime(playbackDuration, videoPositionSeconds)
        }

        // The viewed metric uses the position given by ViewSessionTracker, not the player's.
        feedItem?.adMetricValues?.viewed?.let {
            FLAdManager.logAdMetricAtTime(it, videoPositionMs)
        }
    }

    override fun getView(): VideoAdItemView = this
    override fun bindItem(sect: Section, item: FeedItem) {
        this.section = sect
        feedItem = item
        videoInfo = item.videoInfo
        // An item is VAST exactly when it has VAST data; this flag picks the branches in measure,
        // layout, clicks and tracking.
        vast = item.vast != null
        updateColors()

        if (vast) {
            // VAST videos play once rather than looping.
            videoView.setLooping(false)

            vastLabel.setTextOrGone(item.reason?.text)
            // Prefers cta_text and falls back to callToActionText.
            vastCallToActionButton.setTextOrGone(item.cta_text ?: item.callToActionText)
            // The VAST button uses VAST click tracking and click-through URLs instead of the
            // item's clickTrackingUrls and sourceURL.
            vastCallToActionButton.setOnClickListener { v ->
                FLAdManager.trackAdClick(feedItem?.clickValue, VastHelper.getClickTracking(feedItem))
                FLAdManager.openAdLink(context, section, feedItem?.flintAd, VastHelper.getClickThrough(feedItem))
            }
        } else {
            title.text = item.title
            description.text = item.description
            callToActionView.setTextOrGone(item.cta_text ?: item.callToActionText)
        }
        // The item is kept as the view tag as well as in feedItem.
        tag = item
    }

    override fun getItem(): FeedItem? = feedItem
    /**
     * The card exposes no selectable state or child views, so these lookups return false, null or
     * nothing.
     */
    fun isSelectable(): Boolean = false
    override fun findChildViewById(id: Int): View? = null
    override fun setChildClickListener(i: Int, onClickListener: OnClickListener) {}
    override fun isChildVisibleAt(i: Int): Boolean = false
    private fun getComponentView(): View? = null

    /**
     * When called from bindItem, isVertical still holds the value from the last measure pass, so
     * the colours follow that layout until the next bind or blend change.
     */
    private fun updateColors() {
        val fontColor: Int
        val backgroundColor: Int
        // Blend cards that are not vertical get white text on the light background and the blend
        // typeface.
        if (blend && !isVertical) {
            fontColor = ContextCompat.getColor(context, R.color.style_guide_white)
            backgroundColor = ContextCompat.getColor(context, R.color.background_light)
            title.typeface = FlipboardManager.getBlendTypeface()
        } else {
            // If a colour is missing, the text is white and the background black.
            fontColor = feedItem?.textColor?.let { ColorFilterUtil.parseColor(it) } ?: Color.WHITE
            backgroundColor = feedItem?.backgroundColor?.let { ColorFilterUtil.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.getDefaultTypeface()
        }
        title.setTextColor(fontColor)
        description.setTextColor(fontColor)
        callToActionView.setTextColor(fontColor)
        promotedLabel.setTextColor(fontColor)
        // The same background goes on the frame, the video view and the card so no gaps show
        // between them.
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }
}
