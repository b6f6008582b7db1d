package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonSerializable

/**
 * A section as listed in the user's table of contents or a board list.
 */
class TocSection : JsonSerializable() {
    /**
     * Starts empty rather than null, so building a Section from it, as CreateBoardResponse does,
     * gets a non-null id.
     */
    var remoteid = ""
    var title: String? = null
    var service: String? = null
    var boardId: String? = null
    /** The user who owns the section (a magazine or profile). */
    var userid: String? = null
    @JvmField
    var _private = false
    var rootTopic: TopicInfo? = null
    var description: String? = null
    /** The board's version; an edit sends the version it was made on. */
    var version = 0
    /** The topics and sources a board is made of. */
    @SerializedName("sections")
    var subsections: List<TocSection>? = null
    var feedType: String? = null
    var imageURL: String? = null
    /** What updateFeed's description of the section adds, copied into its Section.meta2. */
    var magazineTarget: String? = null
    var magazineVisibility: flipboard.service.Section.MagazineVisibility? = null
    var magazineContributorsCanInviteOthers = false
    var profileSectionLink: FeedSectionLink? = null

    /**
     * Returns the same field as imageURL; both names read one value.
     */
    fun getImageUrl(): String? = imageURL
}
