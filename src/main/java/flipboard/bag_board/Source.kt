package flipboard.bag_board

import flipboard.model.Image

/**
 * A section the user may take into a board as a source: its id, title, author and image, and
 * whether it is a single feed rather than a magazine. [selected] is whether the user picked it.
 */
class Source(val id: String, val title: String, val subtitle: String?, val image: Image?, val isItem: Boolean) {
    /**
     * Starts unpicked; the pick is kept here, not in the section's own data.
     */
    var selected = false
}
