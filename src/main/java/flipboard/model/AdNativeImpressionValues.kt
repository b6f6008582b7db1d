package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The ad metrics to log when the user acts on an ad item, one per action.
 */
class AdNativeImpressionValues : JsonSerializable() {
    @JvmField
    var like: String? = null
    /** The urls to request when the item is flipped. */
    @JvmField
    var flip: List<String>? = null
}
