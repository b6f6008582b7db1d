package flipboard.gui.board

/**
 * The titles that a [SlidingTitleLayout] shows, one for each page of its pager.
 */
interface TitleStripElements {
    /**
     * The other methods take indexes from 0 up to this count minus one.
     */
    fun getElementCount(): Int

    /**
     * May be null when the page has no title.
     */
    fun getPageTitle(index: Int): CharSequence?

    /** A full-width title spans the display. */
    fun isWideLastPage(index: Int): Boolean

    /** How far short of the title's left edge the strip scrolls for this page. */
    fun getElementWidth(index: Int): Int

    /** A title that is never highlighted. */
    fun isSpacerPage(index: Int): Boolean
}
