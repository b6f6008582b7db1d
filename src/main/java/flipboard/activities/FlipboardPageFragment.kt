package flipboard.activities

/**
 * The base of the fragments that are a page of a pager.
 */
open class FlipboardPageFragment : FlipboardFragment()
