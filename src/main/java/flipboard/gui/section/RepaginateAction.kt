/*
 * Sets how many waiting items pagination needs before it stops: one once the section is exhausted,
 * otherwise five on tablets and three elsewhere.
 */
package flipboard.gui.section

import flipboard.app.FlipboardApplication

import rx.functions.Action0

/**
 * An Action0 that repaginates the paginator's ungrouped items.
 */
internal class RepaginateAction(private val paginator: SectionPaginator) : Action0 {
    override fun call() {
        if (paginator.section.isExhausted) {
            paginator.paginateUngroupedItems(1)
        } else {
            paginator.paginateUngroupedItems(if (FlipboardApplication.instance.isTablet) 5 else 3)
        }
    }
}
