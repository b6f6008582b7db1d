package flipboard.io

/**
 * A kind of network traffic: to the app's API or not, and the content type category.
 */
data class RequestType(val isFlipboardApi: Boolean, val contentType: String)
