/*
 * JSON model of an optional click-through target plus a list of click-tracking strings.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class VideoClicks(val ClickThrough: String?, val ClickTracking: List<String>?): JsonSerializable()
