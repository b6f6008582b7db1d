/*
 * JSON model of render hints: autoplay flags (autoplayWithoutSound defaults to true), a multipage
 * span, optional overlay and gallery settings, and click-out button labels and URLs. Only overlays
 * and galleryLayout can be reassigned after construction.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class CustomizationsRenderHints(
        val autoplay: Boolean,
        val autoplayWithoutSound: Boolean = true,
        val multipageSpan: Int,
        var overlays: List<OverlayCustomizations>?,
        val galleryLayoutBoxIndex: Int,
        val galleryTitle: String?,
        var galleryLayout: List<GalleryCustomizations>?,
        val galleryDescription: String?,
        val galleryClickOutButtonText: String?,
        val galleryClickOutButtonURL: String?,
        val clickOutButtonText: String?,
        val clickOutButtonURL: String?
): JsonSerializable()
