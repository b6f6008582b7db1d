/*
 * Checks the Twitter card's mention text before and after the user has a Twitter account of their
 * own.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.UserService
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Twitter card's mention text. */
@RunWith(RobolectricTestRunner::class)
class SocialCardHelperTest {
    private fun link(username: String?) = FeedSectionLink("sid/user/" + username).apply { this.username = username }

    @Test
    fun mentionsTheAuthorAndLinkedPeopleOnceEachButNotTheUser() {
        val item = FeedItem("status").apply {
            authorUsername = "alice"
            sectionLinks = listOf(link("bob"), link("alice"), link(null), link("me"), link("bob"), link("carol"))
        }
        // The author comes first, then each link's username in list order, each followed by a
        // space. The null username and the repeated alice and bob add nothing.
        assertEquals("@alice @bob @me @carol ", SocialCardHelper.getSocialCardText(item))

        FlipboardManager.instance.user.addAccount(Account("twitter", "tw-9").apply { userInfo = UserService().apply { screenname = "me" } })
        // Once the user's own Twitter screenname is "me", it is left out. An item with no author
        // or links gives "".
        assertEquals("@alice @bob @carol ", SocialCardHelper.getSocialCardText(item))
        assertEquals("", SocialCardHelper.getSocialCardText(FeedItem("status")))
    }
}
