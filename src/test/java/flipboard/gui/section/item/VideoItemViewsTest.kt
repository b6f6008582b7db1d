package flipboard.gui.section.item

import android.app.Activity
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import flipboard.activities.VideoAdActivity
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPaginator
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.rx.RxBusOld
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The video items of a section page, made as the section's adapter makes them: the VAST video ad and the inline video. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class VideoItemViewsTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)

        /** The exceptions that would end the app (they reach a thread's end) while [run] runs. */
        fun crashes(run: () -> Unit): List<Throwable> {
            // Other threads add to this list while run() runs, so a copy-on-write list is used.
            val crashes = CopyOnWriteArrayList<Throwable>()
            val before = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
            try {
                run()
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(before)
            }
            return crashes
        }
    }

    init {
        // ad_override makes the ad server answer with ad-vast-1 only.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", true).putString("ad_override", "ad-vast-1").commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The item [id] of [section], once the section's pages (with the ad server's ad placed) are loaded. */
    private fun loadItem(section: Section, id: String): FeedItem {
        FlipboardManager.instance.user.addSection(section)
        var groups: List<Group> = emptyList()
        val paginator = SectionPaginator(section, { groups = it }, false, { null })
        // 360 x 640 px matches the qualifiers: at mdpi, 1 dp is 1 px.
        paginator.setViewSize(360, 640)
        paginator.entered = true
        paginator.observeItemEvents(section.itemEventBus.events()).subscribe()
        Section.refresh(section, false)
        // Polls until the refresh has brought the item, so the !! below cannot fail.
        await { section.findItemById(id) != null }
        return section.findItemById(id)!!
    }

    /** The video ad card made for [item] of [section], as the section's adapter makes it. */
    private fun videoAdView(section: Section, item: FeedItem) =
            (LayoutInflater.from(activity).inflate(R.layout.item_video_ad, activity.findViewById(android.R.id.content), false) as VideoAdItemView).apply { bindItem(section, item) }

    /** The player can open the video at [url], [durationMs] long. */
    private fun video(url: String, durationMs: Int) =
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(durationMs, 0))

    /** Shows [view] full screen, as a page does, and the page comes into sight; the player of its [shown] video. */
    private fun showOnPage(view: View, shown: FLFlippableVideoView): MediaPlayer {
        activity.setContentView(view, ViewGroup.LayoutParams(360, 640))
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 640)
        (view as flipboard.toolbox.flipping.FLViewIntf).setVisible(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the private mediaPlayer field; this fails with NoSuchFieldException if the field
        // is renamed.
        return FLFlippableVideoView::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(shown) as MediaPlayer
    }

    @Test
    fun theVideoAdPlaysMutedFiresItsQuartilesAndImpressionAndOpensTheFullScreenPlayerOnATap() {
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        val item = loadItem(section, "ad-item-2")
        video("$base/v1/static/ad-vast-1.mp4", 20000)
        val view = videoAdView(section, item)
        assertEquals("Plan a trip", (view.findViewById<View>(R.id.vast_cta) as android.widget.TextView).text.toString())

        // The widest mp4 of the VAST ad plays muted while the page is in sight.
        val impressions = server.count("impression:imp-vast-1:impression")
        val tracked = server.count("track:ad=ad-vast-1&event=impression")
        val player = showOnPage(view, view.videoView)
        assertTrue(player.isPlaying)
        assertEquals(0f, shadowOf(player).leftVolume)
        // Coming into sight starts the view's session: its impression is sent, with the VAST impression url.
        await { server.count("impression:imp-vast-1:impression") == impressions + 1 && server.count("track:ad=ad-vast-1&event=impression") == tracked + 1 }

        // Half-way: the first quartile and midpoint are reported with the VAST tracking urls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000))
        await { listOf("q1", "mid").all { server.count("metric:vast-1-$it") == 1 } && server.count("track:ad=ad-vast-1&event=midpoint") == 1 }
        assertEquals(0, server.count("metric:vast-1-q3"))

        // A tap opens the full-screen player where the video is, with the quartiles already reported.
        view.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoAdActivity::class.java.name, started.component!!.className)
        // The full-screen player resumes at the 10000 ms reached above.
        assertEquals(10000, started.getIntExtra("vast_seek_to", 0))
        // Three flags are true, for the three events sent so far; the last two stay false.
        assertArrayEquals(booleanArrayOf(true, true, true, false, false), started.getBooleanArrayExtra("video_fired_imp"))
    }

    @Test
    fun aVideoAdWhosePlayerFailsShowsItsPosterInstead() {
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        val item = loadItem(section, "ad-item-2")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("$base/v1/static/ad-vast-1.mp4")),
                ShadowMediaPlayer.MediaInfo(20000, 0).apply { scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) })
        val view = videoAdView(section, item)
        showOnPage(view, view.videoView)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(View.GONE, view.videoView.visibility)
        assertEquals(View.VISIBLE, view.fallbackImage.visibility)
        assertEquals(View.VISIBLE, view.vastFooterLayout.visibility)
    }

    @Test
    fun theInlineVideoPlaysMutedTheVolumeTogglesAndItsViewingIsReported() {
        val section = Section("sid/topic/space", "topic", null, "flipboard", null, false)
        val item = loadItem(section, "space-video-1")
        video(item.autoPlayVideoUrl!!, 8000)
        val view = InlineVideoItemView(activity)
        view.videoView.setAutoPlay(true)
        view.setTag(item)
        view.bindItem(section, item)

        val player = showOnPage(view, view.videoView)
        assertTrue(player.isPlaying)
        assertEquals(0f, shadowOf(player).leftVolume)

        // The volume toggle (the video's corner icon) turns the sound on and off again.
        val volume = view.videoView.getChildAt(1)
        assertEquals(View.VISIBLE, volume.visibility)
        volume.performClick()
        assertEquals(1f, shadowOf(player).leftVolume)
        volume.performClick()
        assertEquals(0f, shadowOf(player).leftVolume)

        // Out of sight, it pauses and reports the time seen; a tap on it counts as the ad's click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        view.setVisible(false)
        assertTrue(!player.isPlaying)
        view.videoFrame.performClick()
        await { server.count("metric:space-video-1-viewed") == 1 && server.count("metric:space-video-1-loops") == 1 && server.count("click:click-space-video-1") == 1 }
    }

    @Test
    fun aVideoAdWithoutVastOrColoursShowsItsWhiteTextBelowTheVideo() {
        val section = Section("sid/1", null, "One", "flipboard", null, false)
        val view = videoAdView(section, FeedItem("video").apply { title = "Lakes by train"; description = "Three days north" })
        activity.setContentView(view, ViewGroup.LayoutParams(360, 640))
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 640)

        // The text starts exactly at the bottom of the video frame.
        assertEquals(view.videoFrame.bottom, view.videoText.top)
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(view.title.currentTextColor, view.description.currentTextColor))
    }

    @Test
    fun anInlineVideoBoundAgainHearsItsPlayerOnce() {
        val section = Section("sid/topic/space", "topic", null, "flipboard", null, false)
        val view = InlineVideoItemView(activity)
        // The spinner counts how often it is hidden.
        var hidden = 0
        val frame = view.findViewById<ViewGroup>(R.id.video_view_frame)
        frame.removeView(frame.findViewById(R.id.progress_bar))
        // The replacement keeps R.id.progress_bar, so lookups by that id find the counting
        // spinner.
        frame.addView(object : ProgressBar(activity) {
            override fun setVisibility(v: Int) { if (v == View.GONE) hidden++; super.setVisibility(v) }
        }.apply { id = R.id.progress_bar })
        video("$base/v1/static/space.mp4", 8000)
        // Three binds with the same url. Each must not leave its own listener on the player.
        repeat(3) { view.bindItem(section, FeedItem("video").apply { id = "video-$it"; autoPlayVideoUrl = "$base/v1/static/space.mp4" }) }

        // Reset after binding, so only the posted Paused event below is counted.
        hidden = 0
        @Suppress("UNCHECKED_CAST")
        val states = FLFlippableVideoView::class.java.getDeclaredField("eventBus").apply { isAccessible = true }.get(view.videoView)
                as RxBusOld<FLFlippableVideoView.VideoStateEvent, FLFlippableVideoView.Message>
        states.post(FLFlippableVideoView.VideoStateEvent(FLFlippableVideoView.Message.Paused))
        // One Paused event hides the spinner once; a listener left by each bind would hide it
        // three times.
        assertEquals(1, hidden)
    }

    /** The device's player, keeping the surface it draws on. */
    @Implements(MediaPlayer::class)
    class SurfacePlayer : ShadowMediaPlayer() {
        var drawnOn: Surface? = null

        @Implementation
        protected fun setSurface(surface: Surface?) {
            drawnOn = surface
        }
    }

    @Test
    @Config(shadows = [SurfacePlayer::class])
    fun theInlineVideoDrawsANewVideoOnItsSurfaceAndItsVolumeIconWorksWithoutAPlayer() {
        val section = Section("sid/topic/space", "topic", null, "flipboard", null, false)
        val item = loadItem(section, "space-video-1")
        video(item.autoPlayVideoUrl!!, 8000)
        video("$base/v1/static/ad-vast-1.mp4", 20000)
        val view = InlineVideoItemView(activity)
        view.videoView.setAutoPlay(true)
        view.bindItem(section, item)
        showOnPage(view, view.videoView)

        // With the surface up, a new video's player draws on it too.
        val texture = (view.videoView.getChildAt(0) as TextureView).surfaceTextureListener!!
        // Hands the view a surface as the system would: texture name 0, sized 360 x 200.
        texture.onSurfaceTextureAvailable(SurfaceTexture(0), 360, 200)
        view.videoView.setVideoUrl("$base/v1/static/ad-vast-1.mp4")
        // showOnPage is called again to get the player of the new video.
        assertNotNull(Shadow.extract<SurfacePlayer>(showOnPage(view, view.videoView)).drawnOn)

        // Once the surface is gone (and its player with it), the volume icon turns the sound on for the next player.
        texture.onSurfaceTextureDestroyed(SurfaceTexture(0))
        // Tapped while no surface and so no player exists. The tap must still take effect on the
        // next player.
        view.videoView.getChildAt(1).performClick()
        texture.onSurfaceTextureAvailable(SurfaceTexture(0), 360, 200)
        assertEquals(1f, shadowOf(showOnPage(view, view.videoView)).leftVolume)
    }

    @Test
    fun theVideoAdsProgressTicksStopWhenItPausesAndAStreamOfUnknownLengthPlaysOn() {
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        val item = loadItem(section, "ad-item-2")
        video("$base/v1/static/ad-vast-1.mp4", 20000)
        val view = videoAdView(section, item)
        val player = showOnPage(view, view.videoView)

        // Told twice that it is in sight, then out of it: no progress is reported while paused.
        view.setVisible(true)
        view.setVisible(false)
        assertTrue(!player.isPlaying)
        // Progress ticks arrive in real time, so real sleeps are used here instead of idling the
        // looper.
        Thread.sleep(100)
        val ticks = AtomicInteger()
        view.videoView.setDurationCallback { ticks.incrementAndGet() }
        Thread.sleep(1000)
        assertEquals(0, ticks.get())

        // A stream whose length is not known (0) plays without ending the app.
        video("$base/v1/static/live-stream.mp4", 0)
        assertEquals(emptyList<Throwable>(), crashes {
            view.videoView.setVideoUrl("$base/v1/static/live-stream.mp4")
            showOnPage(view, view.videoView)
            Thread.sleep(1000)
        })
    }
}
