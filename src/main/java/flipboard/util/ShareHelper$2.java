package flipboard.util;

import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import rx.functions.Action1;

/**
 * Takes the magazine's shortened link and permalink (from FlapClient.shortenSection) and invites
 * contributors to it by email, under the user's own name, recording the tap as coming from [navFrom].
 */
class ShareHelper$2 implements Action1<Pair<String, String>> {
    final FlipboardActivity activity;
    final Section section;
    final String navFrom;

    ShareHelper$2(FlipboardActivity activity, Section section, String navFrom) {
        this.activity = activity;
        this.section = section;
        this.navFrom = navFrom;
    }

    @Override
    public void call(Pair<String, String> links) {
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        String username = account != null && account.userInfo != null ? account.userInfo.screenname : null;
        ShareHelper.inviteContributorByEmail(activity, section, username, links.first, navFrom);
    }
}
