package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The ad metrics to log when the user acts on an ad item, one per action.
 */
class AdNativeImpressionValues : JsonSerializable() {
    /**
     * The metric to log when the item is liked; null when the server sends none.
     */
    @JvmField
    var like: String? = null
    /** The urls to request when the item is flipped. */
    @JvmField
    var flip: List<String>? = null
    /** The metric to log when the item is shown. */
    @JvmField
    var display: String? = null
    /** The metric to log, with the time, when the item has been seen. */
    @JvmField
    var viewed: String? = null
}
