package flipboard.model

import flipboard.json.JsonSerializable

/**
 * How an item's presentation is customized: its [customizations].
 */
class Customizer : JsonSerializable() {
    /**
     * Null when the item has no customizations; itemRenderHints steps through both levels
     * null-safely.
     */
    var customizations: Customizations? = null
}

/**
 * The customizations of an item: the hints for rendering it.
 */
class Customizations : JsonSerializable() {
    var itemRenderHints: CustomizationsRenderHints? = null
}
