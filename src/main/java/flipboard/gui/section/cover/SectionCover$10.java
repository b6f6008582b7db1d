package flipboard.gui.section.cover;

import android.util.Pair;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import rx.functions.Action1;

/**
 * Handles the magazine's shortened invite link and its permalink, delivered as a Pair of strings by
 * FlapClient.shortenSection (SectionCover.inviteContributors): it shows the invite share prompt (an
 * email with the short link), then logs the tap.
 */
class SectionCover$10 implements Action1 {
    final SectionCover cover;
    final FlipboardActivity activity;

    SectionCover$10(SectionCover cover, FlipboardActivity activity) {
        this.cover = cover;
        this.activity = activity;
    }

    public void call(Object result) {
        Pair pair = (Pair) result;
        String shareUrl = (String) pair.first;
        String text = (String) pair.second;
        // Assumes the user has an account under this key; getName would throw if it returned null.
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        // The button is hidden while the share prompt is shown, then shown again straight after
        // that call returns.
        cover.inviteButton.setVisibility(View.INVISIBLE);
        activity.startActivity(SocialHelper.buildShareMessage(
                activity,
                cover.item.getAuthorDisplayName(),
                cover.section.getDisplayTitle(),
                account.getName(),
                shareUrl));
        cover.inviteButton.setVisibility(View.VISIBLE);
        // The event records the magazine, URL, partner and source screen, with email as the invite
        // target.
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, cover.section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, shareUrl)
                .set(UsageEvent.CommonEventData.partner_id, cover.section.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, "magazine_cover")
                .submit();
    }
}
