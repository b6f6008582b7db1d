package flipboard.model

import flipboard.json.JsonSerializable

/**
 * An ad shown with another ad's item: [index] is its place in that item's carousel, or one of the
 * negative places outside it.
 */
class CompanionAds : JsonSerializable() {
    @JvmField
    var companion_ad: Ad? = null
    /**
     * E.g. -2 lies outside the carousel, while -1 (its end) and 3 do not.
     */
    @JvmField
    var index = 0

    /** Every negative place but the carousel's end lies outside the carousel. */
    fun isOutsideCarousel() = index < 0 && index != INDEX_LAST_CAROUSEL_ITEM

    companion object {
        /**
         * Negative values are reserved places. 0 and up are positions inside the carousel.
         */
        const val INDEX_LAST_CAROUSEL_ITEM = -1
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
    }
}
