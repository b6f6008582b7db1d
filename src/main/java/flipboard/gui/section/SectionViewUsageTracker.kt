/*
 * Holds counters and timestamps for one section view and sends a display event for each item.
 * pause adds the time since resumeTime to accumulatedTime, so resumeTime must be set before pause
 * is called. trackDisplay sends a single event per distinct item, because reportedItems remembers
 * items already sent. usageBus sits in the companion, so every tracker shares it.
 */
package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.usage.UsageEvent
import java.util.HashSet

class SectionViewUsageTracker {
    var startTime: Long = 0
    var accumulatedTime: Long = 0
    var tapCount: Int = 0
    var itemUsageTime: Long = 0
    var tracking: Boolean = false
    var resumeTime: Long = 0

    var scrollCount: Int = 0
    val visibleItems = HashSet<FeedItem>()
    // Items with a recorded display event
    private val reportedItems = HashSet<FeedItem>()

    /**
     * SystemClock.elapsedRealtime is monotonic and keeps counting during sleep, so wall-clock
     * changes do not affect it.
     */
    fun elapsedTime() = SystemClock.elapsedRealtime() - startTime

    fun pause() {
        // Example: resumeTime 1000 and now 4000 adds 3000 ms. Calling pause twice adds the span
        // again.
        accumulatedTime += SystemClock.elapsedRealtime() - resumeTime
        tracking = false
    }

    fun trackDisplay(section: Section, item: FeedItem, viewCount: Int) {
        // Deduplication relies on FeedItem's equals and hashCode.
        if (!reportedItems.contains(item)) {
            reportedItems.add(item)

            UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .set(UsageEvent.CommonEventData.partner_id, section.meta2.partnerId)
                    .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                    .set(UsageEvent.CommonEventData.display_style, "story_roundup")
                    .set(UsageEvent.CommonEventData.view_count, viewCount)
                    .submit()
        }
    }

    companion object {
        val usageBus = RxBus<ItemUsage>()
    }
}
