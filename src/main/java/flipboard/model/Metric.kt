/*
 * Models a profile statistic identified by a type string and turns a type and count into a
 * localized label. The label comes from app string resources through FlipboardManager. The raw
 * count picks the singular or plural form, and displayName falls back to that computed label.
 */
package flipboard.model

import flipboard.app.R
import flipboard.json.JsonSerializable
import flipboard.service.FlipboardManager

class Metric(val type: String) : JsonSerializable() {
    companion object {
        @JvmField
        var TYPE_ARTICLES = "articles"
        @JvmField
        var TYPE_FAVORITE = "favorite"
        @JvmField
        var TYPE_FOLLOWERS = "follower"
        @JvmField
        var TYPE_FOLLOWING = "follow"
        @JvmField
        var TYPE_MAGAZINE_COUNT = "magazineCount"

        const val TYPE_READERS = "readers"

        /**
         * The singular string is chosen only when value is exactly 1; 0, negatives and larger
         * counts get the plural. For example, ("follower", 1) gives metric_followers_singular and
         * ("follower", 0) gives metric_followers_plural. A null or unmatched type, including
         * TYPE_READERS, leaves resId at 0 and returns an empty string.
         */
        fun chooseDisplayName(type: String?, value: Int): String {
            val singular = value == 1
            var resId = 0

            when (type) {
                TYPE_ARTICLES -> {
                    resId = if (singular) R.string.metric_article_count_singular else R.string.metric_article_count_plural
                }
                TYPE_MAGAZINE_COUNT -> {
                    resId = if (singular) R.string.metric_magazine_count_singular else R.string.metric_magazine_count_plural
                }
                TYPE_FAVORITE -> {
                    resId = if (singular) R.string.metric_my_favorite_count_singular else R.string.metric_my_favorite_count_plural
                }
                TYPE_FOLLOWING -> {
                    resId = if (singular) R.string.metric_following_singular else R.string.metric_following_plural
                }
                TYPE_FOLLOWERS -> {
                    resId = if (singular) R.string.metric_followers_singular else R.string.metric_followers_plural
                }
            }

            return if (resId == 0) "" else FlipboardManager.instance.resources.getString(resId)
        }

    }

    /**
     * While no name is stored, each read recomputes the label from type and raw.
     */
    var displayName: String? = null
        get() = field ?: chooseDisplayName(type, raw)
        private set
    var raw: Int = 0
        private set
    val value: String = "0"

}
