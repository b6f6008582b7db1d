package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A magazine a user made: its section's id, and the target that items are sent to.
 */
class Magazine : JsonSerializable() {
    @JvmField
    var remoteid: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var service: String? = null
    /** Where the server puts what is posted into the magazine. */
    @JvmField
    var magazineTarget: String? = null
    @JvmField
    var feedType: String? = null
    /** The magazine's cover image. */
    var image: Image? = null
    /** "public" or "private". */
    @JvmField
    var magazineVisibility: String? = null
    @JvmField
    var magazineCategory: String? = null
    @JvmField
    var description: String? = null
    /** The magazine's author: the user who made it. */
    var author = Author()
    /** The image a magazine not yet made on the server (a dummy) gets when it is made. */
    @JvmField
    var link: String? = null
    /** A magazine offered to the user that the server makes only when something is first flipped into it. */
    @JvmField
    var isDummyMagazine = false
    /** One of the magazines every user is offered. */
    @JvmField
    var magazineIsDefault = false

    /**
     * Null when the magazine has no cover image or that image has no url.
     */
    val imageURL: String?
        get() = image?.url

    /**
     * Visible unless the value is exactly "private"; null, "public" and any other value count as
     * visible.
     */
    val isMagazineVisible: Boolean
        get() = magazineVisibility != "private"

    /** The id without the "auth/" that the signed-in user's own sections start with. */
    fun getAuthStrippedRemoteId(): String? = remoteid?.removePrefix("auth/")

    class Author : JsonSerializable() {
        var userid: String? = null
        var authorDisplayName: String? = null
    }

    /** Opens the magazine's section ([navFrom]: where the user came from). */
    fun goToSystemMagazine(activity: android.app.Activity, navFrom: String) {
        // Without an id there is no section to open, so nothing happens.
        val remoteid = remoteid ?: return
        // The section is always made with the feed type "magazine", whatever feedType holds.
        flipboard.util.ActivityUtil.openSection(activity, flipboard.service.Section(remoteid, "magazine", title, service, null, false), navFrom)
    }
}
