package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A server reply with one value in [result].
 */
class FlapObjectResult<T> : FlipboardBaseResponse() {
    /**
     * Null until set; a reply may carry no result at all.
     */
    var result: T? = null
}
