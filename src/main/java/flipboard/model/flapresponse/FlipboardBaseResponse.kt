package flipboard.model.flapresponse

import flipboard.json.JsonSerializable

/**
 * The fields every reply of the app's server carries.
 */
open class FlipboardBaseResponse : JsonSerializable() {
    /**
     * Starts false, so a reply must set it for success to read true.
     */
    var success = false
    var code = 0
    var errormessage: String? = null
}
