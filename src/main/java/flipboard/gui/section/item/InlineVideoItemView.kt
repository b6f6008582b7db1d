/*
 * Plays an item's autoplay video inside a section and reports ad metrics as the view's visibility
 * changes. bindItem clears old overlays, sets the video URL and mute state, tracks clicks for
 * video ads, and subscribes to the video's state stream to toggle the progress bar. setVisible
 * forwards visibility to the session tracker and the video view, and passes the time since the
 * last change to MoatHelper. The session tracker calls back into onVisibleDuration, which logs
 * loop and viewed metrics. bindItem must run before setVisible or onVisibleDuration, since both
 * read the lateinit item and section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import butterknife.bindView

import com.moat.analytics.mobile.NativeDisplayTracker

import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.MoatHelper
import flipboard.util.ViewSessionTracker
import rx.Subscription

class InlineVideoItemView(context: Context) : FrameLayout(context), SectionViewHolder, FLViewIntf,
        ViewSessionTracker.Callbacks {

    val videoView: FLFlippableVideoView by bindView(R.id.video_view)
    val videoFrame: FrameLayout by bindView(R.id.video_view_frame)
    val progressBar: ProgressBar by bindView(R.id.progress_bar)

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    /**
     * Each trackNativeDisplay call returns the tracker that the next call is given back.
     */
    private var moatTracker: NativeDisplayTracker? = null
    /**
     * Zero means no change has been recorded yet, so the first setVisible reports a duration of 0.
     */
    private var lastVisibilityChangeTime: Long = 0

    private val sessionTracker = ViewSessionTracker(this)
    /**
     * Holds only the views this class added to videoFrame, so the next bind can remove exactly
     * those.
     */
    private var overlayViews: MutableList<View> = ArrayList()
    private var videoStateSubscription: Subscription? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.inline_video_item_layout, this)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): InlineVideoItemView {
        return this
    }

    private fun getComponentView(): Void? {
        return null
    }

    override fun findChildViewById(viewId: Int): View? {
        return null
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        for (overlayView in overlayViews) {
            videoFrame.removeView(overlayView)
        }
        overlayViews.clear()

        videoView.setVideoUrl(item.autoPlayVideoUrl)
        videoView.showVolumeIcon()
        // The preference defaults to muted. When the user has turned muting off, the item's
        // autoplayWithoutSound hint can still mute it; for example, preference false and hint true
        // gives a muted video.
        var muteVideo = FlipboardManager.instance.settingsPreferences.getBoolean("pref_key_mute_autoplay_videos",
                true)
        if (!muteVideo) {
            muteVideo = item.itemRenderHints != null && item.itemRenderHints!!.autoplayWithoutSound
        }
        videoView.setMuted(muteVideo)

        // Only items with videoInfo get an ad click tracker on the frame.
        if (item.videoInfo != null) {
            videoFrame.setOnClickListener { FLAdManager.trackAdClick(item.clickValue, item.clickTrackingUrls) }
        } else {
            videoFrame.isClickable = false
        }

        // The previous bind's subscription to the state stream is released before a new one.
        videoStateSubscription?.unsubscribe()
        videoStateSubscription = videoView.videoStateObservable.subscribe(object : SubscriberAdapter<Any>() {
            override fun onNext(o: Any) {
                // Every event is cast to VideoStateEvent, so any other type on the stream throws.
                val event = o as FLFlippableVideoView.VideoStateEvent
                val message = event.type
                when (message) {
                    // The bar hides once the video plays, pauses, stops or finishes buffering, and
                    // shows while it prepares or buffers. An error only submits a usage event and
                    // leaves the bar as it was.
                    flipboard.gui.FLFlippableVideoView.Message.Playing, flipboard.gui.FLFlippableVideoView.Message.Paused, flipboard.gui.FLFlippableVideoView.Message.Stopped, flipboard.gui.FLFlippableVideoView.Message.Buffered -> progressBar.setVisibility(View.GONE)
                    flipboard.gui.FLFlippableVideoView.Message.Preparing, flipboard.gui.FLFlippableVideoView.Message.Buffering -> progressBar.setVisibility(View.VISIBLE)
                    flipboard.gui.FLFlippableVideoView.Message.Error -> FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                    else -> {}
                }
            }
        })

        val overlayCustomizationsList = item.overlayCustomizations
        if (overlayCustomizationsList != null && !overlayCustomizationsList.isEmpty()) {
            val overlayItemView = OverlayItemView(context)
            // A single overlay is added at index 0, however many customizations the list holds.
            overlayItemView.setIndex(0)
            overlayItemView.bindItem(section, item)
            videoFrame.addView(overlayItemView)
            overlayViews.add(overlayItemView)
        }

    }

    override fun setChildClickListener(id: Int, clickListener: View.OnClickListener) {
    }

    override fun isChildVisibleAt(childIndex: Int): Boolean {
        return false
    }

    override fun isChildCollapsed(): Boolean {
        return false
    }

    override fun setVisible(isVisible: Boolean) {
        sessionTracker.setVisible(isVisible)
        videoView.setVisible(isVisible)

        // Example: a last change at 10000 ms and a call at 13500 ms reports 3500, the time spent
        // in the previous visibility state.
        val duration = if (lastVisibilityChangeTime == 0L)
            0
        else
            SystemClock.elapsedRealtime() - lastVisibilityChangeTime

        moatTracker = MoatHelper.trackNativeDisplay(this, moatTracker, feedItem.flintAd, isVisible, section, duration, "layout")

        // Recorded after the Moat call, so the next call measures from this change.
        lastVisibilityChangeTime = SystemClock.elapsedRealtime()
    }

    override fun onSessionEnded() {
    }

    override fun onVisibleDuration(duration: Long) {
        // Loops are logged only while the view is VISIBLE, with a value of loopCount plus one; two
        // counted loops log 3. The counter is then reset, so the next report starts again from
        // zero.
        val loopUrls = feedItem.videoInfo?.metric_values?.loops
        if (loopUrls != null && visibility == View.VISIBLE) {
            FLAdManager.logAdMetricAtTime(loopUrls, (videoView.loopCount + 1).toLong())
            videoView.resetLoopCount()
        }

        // The viewed metric is logged with the duration that the session tracker reports.
        if (feedItem.adMetricValues?.viewed != null) {
            FLAdManager.logAdMetricAtTime(feedItem.adMetricValues?.viewed, duration)
        }
    }

    /**
     * pauseVideo and playVideo also switch autoplay, so the autoplay flag matches the requested
     * state.
     */
    fun pauseVideo() {
        videoView.setAutoPlay(false)
        videoView.pause()
    }

    fun playVideo() {
        videoView.setAutoPlay(true)
        videoView.play()
    }
}
