package flipboard.model.flapresponse

/**
 * [result] is the short URL; for a shortened section, the permalink is the section's full URL.
 * Both are empty when the server sent none.
 */
class ShortenURLResponse : FlipboardBaseResponse() {
    var result = ""
    /**
     * Private with a getter only, so code outside cannot change it.
     */
    private var permalink = ""

    fun getPermalink() = permalink
}
