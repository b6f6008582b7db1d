/*
 * JSON model of one media file's type and URI, with width and height defaulting to zero.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class MediaFile(val type: String?, val uri: String?, val width: Int = 0, val height: Int = 0): JsonSerializable()
