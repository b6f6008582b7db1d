package flipboard.model

import flipboard.json.JsonSerializable

/**
 * An image by its url, with the size of the original in pixels.
 */
class Image(var url: String? = null) : JsonSerializable() {
    /**
     * Both start at 0 when no size is set, so an aspect ratio worked from them must guard against
     * dividing by zero.
     */
    var original_width = 0
    var original_height = 0
    /** The server's hints about the original, e.g. "nocrop" when it must be shown whole. */
    var original_hints: String? = null

    /** The url of the smallest size of the image; this model knows one size. */
    val smallestUrl: String?
        get() = url

    /** The image's main colours (ARGB), most dominant first. */
    var dominantColors: IntArray = IntArray(0)

    /**
     * False for both a null and an empty url.
     */
    fun hasValidUrl() = !url.isNullOrEmpty()
    /** The url of the largest size of the image; this model knows one size. */
    val largestUrl: String?
        get() = url

    /** The url of the medium size of the image; this model knows one size. */
    val mediumURL: String?
        get() = url

    /** The video that a video's poster image stands for. */
    var videoURL: String? = null
}
