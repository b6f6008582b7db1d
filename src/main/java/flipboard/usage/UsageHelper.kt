package flipboard.usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds the app's usage events with the section and item they concern.
 */
object UsageHelper {
    /**
     * section, item and serviceId may each be null; their fields are then set with null.
     * partner_id is serviceId, while item_partner_id is the item's own partner.
     */
    @JvmStatic
    fun createUsageEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, serviceId: String?): UsageEvent =
            UsageEvent.create(action, category)
                    .set(UsageEvent.CommonEventData.section_id, section?.sectionId)
                    .set(UsageEvent.CommonEventData.item_id, item?.id)
                    .set(UsageEvent.CommonEventData.partner_id, serviceId)
                    .set(UsageEvent.CommonEventData.item_partner_id, item?.partnerID)
                    .set(UsageEvent.CommonEventData.url, item?.sourceURL)

    /** A tap on the thing named [type] (a menu entry, a button). */
    @JvmStatic
    fun createEvent(type: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type)

    /** The ad's type as usage reports it (the ad_type of a section opened from the ad). */
    @JvmStatic
    fun getUsageType(ad: Ad): String? = ad.ad_type

    /** Reports a tap on [item] at [position] of [section]. */
    @JvmStatic
    fun logItemClick(section: Section, item: FeedItem, position: Int) {
        // The partner is the section's service (its tocSection), not the item's.
        createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.item_click, section, item, section.tocSection.service)
                .set(UsageEvent.CommonEventData.position, position).submit()
    }

    /** An event of [category] and [action] about [section]. */
    @JvmStatic
    fun createSectionEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
            createUsageEvent(category, action, section, null, section.tocSection.service)

    /** Submits an event of [category] and [action] about [section]. */
    @JvmStatic
    fun track(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section) {
        // No item, so the item fields are set with null.
        createSectionEvent(category, action, section).submit()
    }

    /** An education sheet of [type] was shown to a user of kind [method]. */
    @JvmStatic
    fun trackEduShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        // Same category and fields as trackEduTapped; only the action (viewed) differs.
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.method, method).submit()
    }

    /** The education sheet of [type] was tapped. */
    @JvmStatic
    fun trackEduTapped(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        // The tap counterpart of trackEduShown, in the firstlaunch category.
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.method, method).submit()
    }

    /** The hint of [usageType] was shown. */
    @JvmStatic
    fun trackHint(usageType: String, method: UsageEvent.MethodEventData) {
        // In the general category, unlike the edu events, and with a plain String as the type.
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, usageType).set(UsageEvent.CommonEventData.method, method).submit()
    }
}
