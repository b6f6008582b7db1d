package flipboard.model

import flipboard.json.JsonSerializable
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A side panel of a section as the server sends it: a profile's counts ([metrics]), or a page box
 * the section's pages show ([pageboxHints]).
 */
class SidebarGroup : JsonSerializable() {
    var metrics: List<Metric>? = null
    /**
     * Never null on a new group, so its type can be read without a check; the type itself may
     * still be null.
     */
    var pageboxHints: PageboxHints = PageboxHints()

    class PageboxHints : JsonSerializable() {
        /** What the page box shows: pageboxCarousel, pageboxList, pageboxGrid, ... */
        var type: String? = null
    }
}

/** The server's answer to sectionSidebar. */
class SidebarGroupsResponse : FlipboardBaseResponse() {
    var groups: List<SidebarGroup>? = null
}
