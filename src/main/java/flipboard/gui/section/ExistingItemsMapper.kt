/*
 * Maps each incoming item to a non-abbreviated new-item section event; one shared instance is kept
 * in the companion object.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

import rx.functions.Func1

internal class ExistingItemsMapper<T, R>: Func1<T, R> {
    override fun call(item: T): R {
        return Section.SectionItemEvent(Section.SectionItemMessage.NEW_ITEM, item as FeedItem, false) as R
    }

    companion object {
        internal val instance = ExistingItemsMapper<Any, Any>()
    }
}
