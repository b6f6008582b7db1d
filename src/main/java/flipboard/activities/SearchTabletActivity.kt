package flipboard.activities

import flipboard.gui.search.SearchPhoneActivity

/**
 * The search screen as a section's toolbar opens it on a tablet: the same search.
 */
class SearchTabletActivity : SearchPhoneActivity()
