/*
 * JSON model of a Linear creative: media files, tracking events, and video clicks.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class Linear(val MediaFiles: List<MediaFile>?, val TrackingEvents: TrackingEvents?, val VideoClicks: VideoClicks?): JsonSerializable()
