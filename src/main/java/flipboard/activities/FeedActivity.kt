package flipboard.activities

/**
 * The base of the screens that show a feed's items.
 */
open class FeedActivity : FlipboardActivity()
