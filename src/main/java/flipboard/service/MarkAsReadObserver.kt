/*
 * Completes a mark-as-read request for items in section. On success those ids are removed from
 * unreadItems, markingAsReadFlag is cleared, and another markItemRead round starts if unread items
 * remain. On error only the flag is cleared, so the items stay in unreadItems.
 */
package flipboard.service

import flipboard.model.FeedItem

class MarkAsReadObserver(
        private val items: ArrayList<FeedItem>,
        private val section: Section)
    : Flap.TypedResultObserver<Map<String, Any>> {

    override fun onResult(obj: Map<String, Any>) {
        for (item in items) {
            (FlipboardManager.instance.unreadItems as MutableMap<String, FeedItem>).remove(item.id)
        }
        // The flag is cleared before the follow-up markItemRead call below.
        FlipboardManager.instance.markingAsReadFlag.set(false)
        if (!FlipboardManager.instance.unreadItems.isEmpty()) {
            FlipboardManager.instance.markItemRead(section, null)
        }
    }

    override fun onError(message: String) {
        FlipboardManager.log.warn("failed to mark %d items as read", items.size)
        FlipboardManager.instance.markingAsReadFlag.set(false)
    }
}
