package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import flipboard.app.R
import flipboard.gui.FLVideoView
import flipboard.gui.board.VastHelper
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPaginator
import flipboard.gui.section.item.VideoItemViewsTest.Companion.crashes
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.VideoUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The VAST ad of a section, played in the full-screen player: controls, quartiles, the companion's call to action, the time watched. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class VideoAdActivityTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", true).putString("ad_override", "ad-vast-1").commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /** The section, with the ad server's VAST ad placed among its items. */
    private fun sectionWithVideoAd(): Pair<Section, FeedItem> {
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        FlipboardManager.instance.user.addSection(section)
        var groups: List<Group> = emptyList()
        // Sized to the 360 x 640 screen of the qualifiers, entered and observing item events, so
        // the ad gets placed among the items.
        val paginator = SectionPaginator(section, { groups = it }, false, { null })
        paginator.setViewSize(360, 640)
        paginator.entered = true
        paginator.observeItemEvents(section.itemEventBus.events()).subscribe()
        Section.refresh(section, false)
        // The ad is placed asynchronously after the refresh.
        await { section.findItemById("ad-item-2") != null }
        return section to section.findItemById("ad-item-2")!!
    }

    @Test
    fun theVideoAdPlaysWithItsControlsReportsItsQuartilesAndItsCallToActionAndTheTimeWatched() {
        val (section, item) = sectionWithVideoAd()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val url = VastHelper.bestMediaFile(VastHelper.getMediaFiles(item))?.uri
        assertEquals("$base/v1/static/ad-vast-1.mp4", url)
        VideoUtil.playVideo(from, View(from), item, url, item.videoInfo?.metric_values, false, -1, BooleanArray(5), section)
        val started = shadowOf(from).nextStartedActivity
        val activity = Robolectric.buildActivity(VideoAdActivity::class.java, started).setup().get()

        val video = activity.videoView as FLVideoView
        val shadowVideo = shadowOf(video)
        assertEquals(url, shadowVideo.videoURIString)
        // A 20000 ms duration: progress 500 of a 1000-step bar seeks to 10000 ms.
        shadowVideo.setDuration(20000)
        shadowVideo.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, shadowVideo.currentVideoState)

        // Pause and play again with the controller's button.
        val play = activity.findViewById<View>(R.id.mediacontroller_play_pause)
        play.performClick()
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.currentVideoState)
        play.performClick()
        assertEquals(ShadowVideoView.START, shadowVideo.currentVideoState)

        // Dragging the bar to the middle seeks there; half-way fires the start, first quartile and midpoint.
        val bar = activity.findViewById<SeekBar>(R.id.mediacontroller_progress)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 500, true)
        assertEquals(10000, video.currentPosition)
        // 300 ms of looper time lets the progress checks run and send the quartile reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Each report is sent exactly once; q3 must not fire at the midpoint.
        await { listOf("start", "q1", "mid").all { server.count("metric:vast-1-$it") == 1 } && server.count("track:ad=ad-vast-1&event=midpoint") == 1 }
        assertEquals(0, server.count("metric:vast-1-q3"))

        // The end fires the rest, and shows the full time again.
        shadowVideo.onCompletionListener.onCompletion(MediaPlayer())
        await { server.count("metric:vast-1-q3") == 1 && server.count("metric:vast-1-complete") == 1 && server.count("track:ad=ad-vast-1&event=complete") == 1 }
        // The tracking answers are closed, so their connections go back to the pool.
        val pool = NetworkManager.client.connectionPool()
        // Every pooled connection idle means every tracking response was closed.
        await { pool.connectionCount() > 0 && pool.idleConnectionCount() == pool.connectionCount() }
        // After completion the full 20 s shows as time left.
        assertEquals("-00:20", activity.findViewById<android.widget.TextView>(R.id.end_time).text.toString())

        // The companion: why the ad shows, and its call to action opening the advertiser's page.
        assertEquals("Promoted by Long Way Travel", activity.findViewById<android.widget.TextView>(R.id.ad_reason).text.toString())
        val cta = activity.findViewById<android.widget.TextView>(R.id.ad_cta)
        assertEquals("Plan a trip", cta.text.toString())
        cta.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("$base/articles/ad-2", opened.dataString)
        await { server.count("click:click-vast-1") == 1 && server.count("track:ad=ad-vast-1&event=click") == 1 }

        // Leaving (back, to the section under it) reports the time watched.
        activity.finish()
        // RESULT_FIRST_USER + 2 is the result the section gets back when the player is left.
        assertEquals(Activity.RESULT_FIRST_USER + 2, shadowOf(activity).resultCode)
        await { server.count("metric:vast-1-watched") == 1 }
    }

    /** The full-screen player, opened from the section's VAST ad. */
    private fun openPlayer(): VideoAdActivity {
        val (section, item) = sectionWithVideoAd()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoUtil.playVideo(from, View(from), item, VastHelper.bestMediaFile(VastHelper.getMediaFiles(item))?.uri, item.videoInfo?.metric_values, false, -1, BooleanArray(5), section)
        return Robolectric.buildActivity(VideoAdActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun theControllerFollowsAVideoOfFiftyMinutesAndStopsPollingOnceHidden() {
        val activity = openPlayer()
        val video = activity.videoView as FLVideoView
        // 3_000_000 ms is fifty minutes; progress 900 of 1000 is 2_700_000 ms.
        shadowOf(video).setDuration(3_000_000)
        // The device's part: the video is fully buffered.
        ReflectionHelpers.setField(video, "mMediaPlayer", MediaPlayer())
        ReflectionHelpers.setField(video, "mCurrentBufferPercentage", 100)
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())

        // Dragging the bar near the end seeks there, and the bar shows it.
        val bar = activity.findViewById<SeekBar>(R.id.mediacontroller_progress)
        val drag = shadowOf(bar).onSeekBarChangeListener
        // The drag brackets the change, as a real touch would.
        drag.onStartTrackingTouch(bar)
        drag.onProgressChanged(bar, 900, true)
        drag.onStopTrackingTouch(bar)
        assertEquals(2_700_000, video.currentPosition)
        assertEquals(900, bar.progress)

        // Paused and played again with the button, the controls hide after 3 s; from then on the bar is not polled.
        val play = activity.findViewById<View>(R.id.mediacontroller_play_pause)
        play.performClick()
        play.performClick()
        // 3400 ms is past the 3 s hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400))
        // This seek would move the bar to 500; the bar staying at 900 proves polling stopped.
        video.seekTo(1_500_000)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(900, bar.progress)
    }

    @Test
    fun aStreamOfUnknownLengthPlaysWithItsControlsWithoutEndingTheApp() {
        val activity = openPlayer()
        val video = activity.videoView as FLVideoView
        // No duration is set, so the length is unknown; crashes gathers any throwable, and an
        // empty list means none.
        assertEquals(emptyList<Throwable>(), crashes {
            shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        })
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    }
}
