package flipboard.toolbox.usage

import rx.functions.Func0

/**
 * One usage event: what happened ([event_action]) in which area ([event_category]), its data, and
 * the properties of the app and device that the [UsageManager] adds when it is submitted.
 */
class UsageEvent(val event_action: EventAction? = null, val event_category: EventCategory? = null) {
    /**
     * Lowercase because the constant names themselves are the recorded values, as with
     * empty_token.name(); renaming a constant changes what is recorded.
     */
    enum class EventAction { crash_report, like, unlike, network_usage, unwanted, display_item, item_click, tap, display_error, ads_blocked,
        tap_action, enter, exit, activated, schedule_notification, trigger_notification, click_notification, long_click, viewed, save_image, tap_invite_contributor, share,
        tap_logo, preview, introduced_4_0, edit_home,
        flip, create, display,
        tap_item_overflow, tap_show_less, show_less, tap_view_on_web, read_later, tap_report, report, swipe }

    enum class EventDataType { no_network, empty_token, connect, category_selector,
        splash_page, create_account, this_is_cover_stories, meet_your_new_profile, this_is_your_home, find_your_passion,
        add_another_magazine, edit_title_description, delete,
        public_mag, private_mag }

    /** Whether a flip came with a caption. */
    enum class EventDataMethod { with_caption, without_caption }

    enum class EventCategory { general, item, performance, widget, app, firstlaunch, section }

    enum class CommonEventData {
        type, target_id, nav_from, section_id, item_id, url, stream_id, partner_id, item_partner_id,
        time_spent, number_items, flip_count, tap_count, display_style, view_count, position, method,
        success, item_type, item_density_override, ad_type, referring_section_id, layout_time_spent,
        partner_paywall_status, partner_paywall_access_level, magazine_id,
        magazine_settings,
        magazine_name, magazine_category, magazine_type, page_num
    }

    enum class ProductType { android }

    /** Who the user is, for the method field. */
    enum class MethodEventData { unknown, new_user, existing_user, anonymous_user, overflow_menu, content_guide, long_press, cover }

    enum class InviteTarget { email }

    /**
     * LinkedHashMap keeps keys in the order first set; setting a key again replaces its value in
     * place.
     */
    val event_data = LinkedHashMap<String, Any?>()
    val properties = LinkedHashMap<String, Any?>()

    /**
     * Both setters return this, so Java callers can chain set calls.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    operator fun set(key: String, value: Any?): UsageEvent {
        event_data[key] = value
        return this
    }

    /**
     * Hands the event to the usage manager, which queues it for upload.
     */
    fun submit() {
        // Throws UninitializedPropertyAccessException when getUsageManager was never set; call
        // runs on each submit, so the manager is looked up afresh every time.
        getUsageManager.call().submit(this)
    }

    /**
     * getUsageManager is set once when the app starts, before any event is submitted.
     */
    companion object {
        /** Gives the usage manager that submitted events go to; the app sets it at start. */
        @JvmStatic
        lateinit var getUsageManager: Func0<out UsageManager>

        /**
         * Same as the constructor, with both parts required.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action, category)
    }
}
