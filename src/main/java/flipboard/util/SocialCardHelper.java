/*
 * Builds mention text from an item's author username and its section links' usernames, returning
 * an empty string when no name qualifies.
 */
package flipboard.util;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.HashSet;
import java.util.Set;

public class SocialCardHelper {

    /**
     * Builds the "@username " mentions for the item's author and section links,
     * leaving out the user's own Twitter name and duplicates.
     */
    public static String getSocialCardText(FeedItem item) {
        // Make sure no duplicates are added
        Set<String> twitterUsernamesIncluded = new HashSet<>();
        FlipboardManager flipboardManager = FlipboardManager.instance;
        Account twitterAccount = flipboardManager.getUser().getAccount("twitter");
        if (twitterAccount != null) {
            // Seeding the set with the user's own screen name means that name is never mentioned.
            twitterUsernamesIncluded.add(twitterAccount.userInfo.screenname);
        }

        StringBuilder twitterUsernames = new StringBuilder();

        if (item.getAuthorUsername() != null) {
            String authorUsername = item.getAuthorUsername();
            // Set.add returns false for a name already present, so each name is appended once with
            // a trailing space. Example: own name me, author a, and links a and b give "@a @b ".
            if (twitterUsernamesIncluded.add(authorUsername)) {
                twitterUsernames.append(Format.format("@%s ", authorUsername));
            }
        }
        if (item.getSectionLinks() != null) {
            for (FeedSectionLink link : item.getSectionLinks()) {
                if (link.username != null) {
                    String username = link.username;
                    if (twitterUsernamesIncluded.add(username)) {
                        twitterUsernames.append(Format.format("@%s ", username));
                    }
                }
            }
        }

        return twitterUsernames.toString();
    }

}
