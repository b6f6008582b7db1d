package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * [result] is the full URL behind a short one.
 */
class LengthenURLResponse : FlipboardBaseResponse() {
    /**
     * Null until set; it stays null when the reply carries no result.
     */
    var result: String? = null
}
