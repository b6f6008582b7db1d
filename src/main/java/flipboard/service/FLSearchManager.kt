/*
 * Starts remote searches through Flap and builds local search items from sections, magazines and
 * accounts. search records the latest query and type on the manager. It then builds a
 * SearchRequest for the current user, stamps it with a time-based id and schedules it, and results
 * go to the supplied observer. LocalSearchableItem turns each source into a SearchResultItem with
 * a normalized title, and hasText checks that a query is not blank.
 */
package flipboard.service

import flipboard.model.Magazine
import flipboard.model.SearchResultItem
import flipboard.model.UserService

open class FLSearchManager {

    @JvmField
    var query: String? = null
    @JvmField
    var searchType: Flap.SearchType? = null

    @JvmField
    var localItems: List<LocalSearchableItem>? = null

    /**
     * seeMoreToken is copied only when non-null, so a null leaves the request's own default in
     * place.
     */
    fun search(query: String, searchType: Flap.SearchType, observer: Flap.SearchObserver, seeMoreToken: String?) {
        this.query = query
        this.searchType = searchType

        val flipboardManager = FlipboardManager.instance
        // This assignment compiles only because FlipboardManager is a Flap; SearchRequest is an
        // inner class bound to this instance.
        val flap: Flap = flipboardManager
        val user = flipboardManager.user

        val searchRequest = flap.SearchRequest(user)
        searchRequest.query = query
        searchRequest.searchType = searchType
        searchRequest.observer = observer
        if (seeMoreToken != null) {
            searchRequest.seeMoreToken = seeMoreToken
        }

        // The id is the current time in milliseconds, so two searches started in the same
        // millisecond share an id.
        val requestId = System.currentTimeMillis()
        searchRequest.requestId = requestId

        searchRequest.schedule()
    }

    /**
     * Searchable items for magazines, topics, profiles, and services
     *
     */
    open class LocalSearchableItem : SearchResultItem {
        // Lower-cased title used for local matching
        @JvmField
        var normalizedTitle: String? = null

        /**
         * Feed type is tested in the order topic, magazine, profile, then source, so a section
         * that is both a topic and a magazine counts as a topic.
         */
        constructor(section: Section) {
            val tocSection = section.tocSection
            remoteid = tocSection.remoteid
            title = section.displayTitle
            imageURL = tocSection.imageURL

            if (section.isTopic) {
                feedType = SearchResultItem.FEED_TYPE_TOPIC
            } else if (section.isMagazine) {
                feedType = SearchResultItem.FEED_TYPE_MAGAZINE
            } else if (section.isProfile) {
                feedType = SearchResultItem.FEED_TYPE_PROFILE
            } else {
                feedType = SearchResultItem.FEED_TYPE_SOURCE
            }

            val serviceName = tocSection.service
            // A section gets the matching account's name as its description only when its remoteid
            // equals its service name and that service is known. Otherwise description keeps its
            // default.
            if (serviceName == tocSection.remoteid && Section.servicesManager().hasService(tocSection.service)) {
                val user = FlipboardManager.instance.user
                val account = user.findAccount(section.contentServiceName)
                if (account != null) {
                    description = account.name
                }
            }

            imageURL = tocSection.imageURL
            service = tocSection.service

            // A null title yields an empty normalizedTitle rather than null; the other
            // constructors follow the same rule.
            val normalizedTitle = StringBuilder()
            if (title != null) {
                normalizedTitle.append(title)
            }
            this.normalizedTitle = normalizedTitle.toString().toLowerCase()
        }

        constructor(magazine: Magazine) {
            remoteid = magazine.remoteid
            title = magazine.title
            imageURL = magazine.imageURL
            description = magazine.description
            feedType = SearchResultItem.FEED_TYPE_MAGAZINE
            val normalizedTitle = StringBuilder()
            if (title != null) {
                normalizedTitle.append(title)
            }
            this.normalizedTitle = normalizedTitle.toString().toLowerCase()
        }

        constructor(account: Account) {
            // A missing userInfo is replaced by a default-constructed UserService, so the fields
            // below read its defaults.
            val userService = account.userInfo ?: UserService()
            // Flipboard accounts take the remote id of the profile section, while other accounts
            // use the user service's own remoteid.
            if ("flipboard" == account.service) {
                remoteid = userService.profileSection.remoteid
            } else {
                remoteid = userService.remoteid
            }
            title = account.name
            description = userService.screenname
            imageURL = userService.profileImage
            feedType = SearchResultItem.FEED_TYPE_PROFILE

            val normalizedTitle = StringBuilder()
            if (title != null) {
                normalizedTitle.append(title)
            }
            service = userService.name
            this.normalizedTitle = normalizedTitle.toString().toLowerCase()
        }
    }

    interface LocalSearchObserver {
        fun onResults(results: List<SearchResultItem>, seemoreTokens: HashSet<String>?)
    }

    companion object {
        @JvmStatic
        fun hasText(query: String?): Boolean {
            // Trimming removes every character up to and including space, control characters among
            // them, so null, "" and " \t" all count as having no text.
            return query != null && query.trim { it <= ' ' }.length > 0
        }
    }
}
