/*
 * Reads fields of a feed item's VAST ad, always from the first creative's Linear element; a null
 * anywhere along the chain gives null.
 */
package flipboard.gui.board

import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.model.Tracking

object VastHelper {
    private val preferredType = "mp4"

    fun getMediaFiles(item: FeedItem?): List<MediaFile>? {
        return item?.vast?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
    }

    /**
     * Keeps files whose type string contains "mp4" and picks the one with the greatest width; null
     * input gives null.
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
        return item?.vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
    }

    fun getTracking(item: FeedItem?): List<Tracking>? {
        return item?.vast?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking
    }

    fun getClickTracking(item: FeedItem?): List<String>? {
        return item?.vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
    }
}
