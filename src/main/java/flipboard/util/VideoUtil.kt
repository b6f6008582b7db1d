package flipboard.util

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Plays videos in the app's video screen.
 */
object VideoUtil {
    /** Plays [item]'s video of [section]; [fullScreen]: in full screen from the start. */
    @JvmStatic
    fun playVideo(activity: Activity, section: Section, item: FeedItem, fullScreen: Boolean) {
        // The video activity is named by a string. The URL is encoded so its own ? and & stay
        // inside the flvideo url parameter.
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.VideoActivity")
                .putExtra("uri", "flvideo://video?url=" + Uri.encode(item.sourceURL))
                .putExtra("sid", section.sectionId)
                .putExtra("extra_full_screen", fullScreen))
    }

    /** Opens the video of [videoInfo] (a video ad's) in the video screen, in [section]. */
    @JvmStatic
    fun openVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // The section may be null, and then the sid extra is null too.
        context.startActivity(Intent().setClassName(context, "flipboard.activities.VideoActivity")
                .putExtra("uri", "flvideo://video?url=" + Uri.encode(videoInfo.url))
                .putExtra("sid", section?.sectionId))
    }

    /**
     * Plays the video ad [item] of [section] from [url] in the full-screen player, growing out of
     * [view]: from [seekTo] ms (-1: the start), upright when [isPortrait], with the quartiles
     * already reported in [firedImpressions] and the ad's [metricValues].
     */
    @JvmStatic
    fun playVideo(context: Context, view: View, item: FeedItem?, url: String?, metricValues: Ad.MetricValues?, isPortrait: Boolean,
                  seekTo: Int, firedImpressions: BooleanArray, section: Section?) {
        // A seekTo of -1 starts at the beginning. firedImpressions carries the quartiles already
        // reported, so they are not reported again.
        val intent = Intent().setClassName(context, "flipboard.activities.VideoAdActivity")
                .putExtra("url", url)
                .putExtra("impressionValues", metricValues)
                .putExtra("extra_is_portrait", isPortrait)
                .putExtra("vast_seek_to", seekTo)
                .putExtra("extra_section_id", section?.sectionId)
                .putExtra("vast_feed_item_id", item?.id)
                .putExtra("video_fired_imp", firedImpressions)
        // The screen scales up from the view's bounds, from (0,0) to its width and height.
        context.startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
    }
}
