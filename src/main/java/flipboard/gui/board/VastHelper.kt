package flipboard.gui.board

import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.model.Tracking

object VastHelper {
    private val preferredType = "mp4"

    fun getMediaFiles(item: FeedItem?): List<MediaFile>? {
        // Only the first creative is read; any missing level in the chain yields null.
        return item?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
    }

    /**
     * Picks the widest file whose type contains "mp4"; null when files is null or none match.
     */
    fun bestMediaFile(files: List<MediaFile>?): MediaFile? {
        return files?.filter {
                    it.type?.contains(preferredType) == true
                }
                ?.maxBy {
                    it.width
                }
    }

    fun getClickThrough(item: FeedItem?): String? {
        return item?.vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
    }

    fun getTracking(item: FeedItem?): List<Tracking>? {
        return item?.vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
    }

    fun getClickTracking(item: FeedItem?): List<String>? {
        return item?.vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
    }
}
