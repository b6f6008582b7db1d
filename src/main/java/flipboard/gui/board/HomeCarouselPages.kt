package flipboard.gui.board

import android.app.Activity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Log

/*
 * The home carousel's pages, its intent extras and the small helpers its screens share.
 */

/** The profile page comes first, cover stories second; the favorites follow, the creator page is last. */
const val PROFILE_PAGE_POSITION = 0
const val COVER_STORIES_POSITION = 1

fun profilePage(): Int = PROFILE_PAGE_POSITION

fun homePage(): Int = COVER_STORIES_POSITION

/** What the carousel opens at (one of the ACTION_ values), and the section that ACTION_OPEN_SECTION opens. */
const val EXTRA_ACTION = "extra_home_carousel_action"
const val EXTRA_SECTION_ID = "extra_section_id"
const val EXTRA_NAV_FROM = "extra_nav_from"
const val ACTION_OPEN_NOTIFICATIONS = "open_notifications"
const val ACTION_OPEN_PROFILE = "open_profile"
const val ACTION_OPEN_SECTION = "open_section"
const val ACTION_OPEN_CREATOR = "open_creator"

/** When the user data cache was last trimmed, in elapsed time; shared by every carousel. */
var lastCacheTrimMs = 0L

private val log = Log.getLog("home_carousel")

fun carouselLog(): Log = log

/** Set on a custom magazine's result when it is the user's first magazine. */
const val EXTRA_IS_CREATING_FOR_FIRST_TIME = "is_creating_for_first_time"

/** Opens the screen that makes a custom magazine; its result comes back with [HomeCarouselActivity.REQUEST_CREATE_CUSTOM_MAGAZINE]. */
fun makeCustomMagazine(activity: android.app.Activity, addToHome: Boolean, navFrom: String) {
    // The request code is how the carousel tells this result apart from its other results.
    flipboard.create_magazine.CreateCustomMagazineActivity.launch(activity, flipboard.create_magazine.CreateCustomMagazineActivity.Type.Magazine, addToHome, navFrom, HomeCarouselActivity.REQUEST_CREATE_CUSTOM_MAGAZINE)
}

/** The home is full: the reorder sheet lets the user remove a favorite to make room for [title]. */
fun showFavoritesReorder(activity: FlipboardActivity, title: String) {
    carouselLog().ifDebug { "[showFavoritesReorder] no room for $title" }
    // The title is only logged; the sheet itself is not given it.
    FavoritesReorderPresenter(activity, null, UsageEvent.MethodEventData.overflow_menu).showDialog()
}
