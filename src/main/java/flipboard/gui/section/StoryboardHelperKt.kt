/*
 * Rewrites an item's children so that images sharing a gallery title collapse into one album item,
 * placed where the first such image stood. All other children keep their order. Each album copies
 * the parent's flintAd onto itself and its images. Each grouped image's galleryLayout is trimmed
 * to the single box at its galleryLayoutBoxIndex, which changes the child objects themselves.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

fun FeedItem.groupImageAlbums() {
    val result = mutableListOf<FeedItem>()
    // Titles that already have an album. Null is never added, because an album needs a non-null
    // title.
    val galleryTitles = mutableListOf<String?>()
    // When items is null, the loop does nothing and items becomes an empty list.
    items?.forEach {
        val galleryTitle = it.getGalleryTitle()
        // An image whose title already has its album is in that album; other children stay.
        if (it.isImage && galleryTitles.contains(galleryTitle)) return@forEach
        // An image with a null gallery title is kept as a plain child.
        if (it.isImage && galleryTitle != null) {
            val album = FeedItem(FeedItem.TYPE_ALBUM).apply {
                flintAd = this@groupImageAlbums.flintAd
                // The filter scans all children, so the album holds every image with this title in
                // original order, including later ones.
                items = this@groupImageAlbums.items?.filterTo(mutableListOf()) { it.isImage && it.getGalleryTitle() == galleryTitle }
                items?.forEach {
                    it.customizer?.customizations?.apply {
                        itemRenderHints?.apply {
                            // Example: index 2 in a four-box layout leaves one box. An index
                            // outside the layout leaves an empty list.
                            galleryLayout = galleryLayout?.filterIndexed { i, _ -> i == galleryLayoutBoxIndex }
                        }
                    }
                    it.flintAd = this@groupImageAlbums.flintAd
                }
            }
            galleryTitles.add(galleryTitle)
            result.add(album)
        } else {
            result.add(it)
        }
    }
    // Albums and untouched children replace the original children list.
    items = result
}

private fun FeedItem.getGalleryTitle() = customizer?.customizations?.itemRenderHints?.galleryTitle
