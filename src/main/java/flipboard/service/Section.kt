package flipboard.service

import flipboard.model.TocSection

/**
 * A feed the user can open, described by its [tocSection].
 */
class Section(remoteid: String, type: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) {
    @JvmField
    val tocSection = TocSection().also {
        it.remoteid = remoteid
        it.title = title
        it.service = service
    }
    val type: String = type ?: DEFAULT_TYPE
    val imageUrl = imageUrl
    val isPrivate = isPrivate

    val sectionId: String
        get() = tocSection.remoteid

    @JvmField
    var title: String? = title

    @JvmField
    var subtitle: String? = null

    @JvmField
    var pageCount: String? = null

    val meta2 = Meta()

    /** Whether the section has changes not yet saved. */
    private var changed = false

    fun isChanged() = changed

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    fun notifyMetaModified() {
        changed = true
    }

    /** What the server says about the section besides its table-of-contents entry. */
    class Meta {
        var rootTopic: String? = null
        var magazineVisibility: MagazineVisibility? = null
    }

    enum class MagazineVisibility { publicMagazine, privateMagazine }

    companion object {
        const val DEFAULT_TYPE = "feed"
    }
}
