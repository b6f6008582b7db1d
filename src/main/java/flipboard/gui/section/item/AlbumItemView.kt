package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an album of images: the post view as for a gallery post, its images in a grid with
 * its title and attribution.
 */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemPhone(context, attrs) {
    init {
        setIsGalleryPost(true)
    }
}
