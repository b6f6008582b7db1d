/*
 * Share and magazine helpers built on intent extras and FlipboardManager requests. Selected share
 * targets travel between activities as a flat string list, written by putSelectedShareTargets and
 * read back by getSelectedShareTargets. Magazine edits pass a Flap.TypedResultObserver to the
 * request so callers learn the outcome. deleteMagazine supplies its own observer, which updates
 * the local user and posts change events. Magazine sharing shortens the section link through
 * FlapClient and hands the result to InviteContributorByEmail, which opens the composed email and
 * records a usage event.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.board.MagazineHelperKt;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import rx.functions.Action1;

public class ShareHelper {
    public static final Log log = ShareActivity.log;

    /**
     * Flattens the map into alternating key and value entries, with each value turned into a
     * string: {twitter=true} becomes [twitter, true]. A null or empty map writes no extra at all.
     */
    public static void putSelectedShareTargets(Intent intent, Map<String, Object> selectedShareTargets) {
        if (selectedShareTargets != null && selectedShareTargets.size() > 0) {
            ArrayList<String> list = new ArrayList<String>(selectedShareTargets.size() * 2);
            for (Map.Entry<String, Object> e : selectedShareTargets.entrySet()) {
                list.add(e.getKey());
                list.add(e.getValue().toString());
            }

            intent.putStringArrayListExtra("flipboard.extra.selectedShareTargets", list);
        }
    }

    /**
     * Rebuilds the pairs from the flat list, with values coming back as strings rather than their
     * original types. Returns null when the extra is missing or empty.
     */
    public static Map<String, Object> getSelectedShareTargets(Intent intent) {
        Map<String, Object> selected = null;

        ArrayList<String> list = intent.getStringArrayListExtra("flipboard.extra.selectedShareTargets");
        if (list != null && list.size() > 0) {
            selected = new ArrayMap<>();

            // The bound size - 1 drops a trailing key that has no value. Pairs whose value is null
            // are skipped.
            for (int i = 0; i < list.size() - 1; i += 2) {
                String key = list.get(i);
                String value = list.get(i + 1);
                if (value != null) {
                    selected.put(key, value);
                }
            }
        }

        return selected;
    }

    /**
     * Read some maximum number of bytes from a share extension JS or HTML file.
     * Limit to a relatively small number on mobile network to conserve user's data.
     *
     * @param activity an Activity whose AssetManager to use
     * @param filename a file name of a JavaScript or HTML file
     * @return a string of budget JS or HTML
     */
    public static String readShareFile(Activity activity, String filename) {
        int max_bytes;
        // Wi-Fi allows 2 MiB, which is 2,097,152 bytes. Any other connection allows 576 KiB, which
        // is 589,824 bytes.
        if (NetworkManager.instance.isWifiConnected()) {
            max_bytes = 2 * 1024 * 1024; // 2mb
        } else {
            max_bytes = 576 * 1024; // 576kb
        }

        String str = null;
        // A read failure is logged and null is returned, so callers must handle a null result.
        try {
            str = FlipboardUtil.readAsset(activity, filename, max_bytes);
        } catch (IOException e) {
            Log.mainLog.warnException(e);
        }
        return str;
    }

    /**
     * Removes an item from a magazine
     *
     * @param section  The magazine to remove the item from
     * @param feedItem The item to remove from the magazine
     */
    public static void removeItemFromMagazine(final Section section, final FeedItem feedItem, final Flap.TypedResultObserver<Map<String, Object>> observer) {
        final FlipboardManager fm = FlipboardManager.instance;
        final String magazineTarget = FlipboardUtil.getMagazineTarget(section, feedItem);

        // Removal needs a known target and a user who either owns the section or authored the
        // item. Otherwise the method logs and returns without calling the observer, so the caller
        // gets no callback.
        if (magazineTarget == null || !(section.isOwnedBy(fm.getUser()) || feedItem.isAuthor(fm.getUser()))) {
            Log.mainLog.error("can't remove item %s from magazine %s", feedItem.getTitle(), magazineTarget);
            return;
        }

        fm.new RemoveFromMagazineRequest(fm.getUser()).send(magazineTarget,
                feedItem, observer);
    }

    /**
     * Adds an item to a magazine
     *
     * @param section  The magazine to add the item to
     * @param feedItem The item to add to the magazine
     */
    public static void addItemToMagazine(final Section section, final FeedItem feedItem, final Flap.TypedResultObserver<Map<String, Object>> observer) {
        final FlipboardManager fm = FlipboardManager.instance;
        // Unlike removal, no ownership check is made here; the target comes straight from the
        // section's metadata.
        final String magazineTarget = section.getMeta2().getMagazineTarget();
        fm.sendMagazineItem(fm.getUser(), magazineTarget, feedItem, observer);
    }

    public static void subscribeToMagazine(Magazine magazine, Flap.TypedResultObserver<Map<String, Object>> observer) {
        // Sends a magazine-item request to the magazine's target with a null feed item.
        FlipboardManager.instance.sendMagazineItem(FlipboardManager.instance.getUser(), magazine.magazineTarget, null, observer);
    }

    public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
        final FlipboardManager fm = FlipboardManager.instance;
        User user = fm.getUser();
        // Runs once the delete request reports success, and brings the local user's magazines and
        // sections in line with it.
        Flap.TypedResultObserver<Map<String, Object>> observer = new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override
            public void onResult(Map<String, Object> result) {
                log.debug("magazine deleted %s", result);
                User user = fm.getUser();
                Magazine m = null;
                // The local magazine is matched by target. With no match the list is left alone,
                // but the change events below are still posted.
                if (user.magazines != null) {
                    for (Magazine magazine : user.magazines) {
                        if (magazine.magazineTarget.equals(magazineTarget)) {
                            m = magazine;
                            break;
                        }
                    }
                }
                if (m != null) {
                    user.magazines.remove(m);
                    Section section = user.findSection(m.remoteid);
                    if (section != null) {
                        // The magazine's section is dropped from the user's subscriptions too. A
                        // false result only means nothing is logged.
                        if (user.removeSection(section, true, true, null)) {
                            User.log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                        }
                    }
                }
                // Listeners are told both through the event bus and through the observer list, and
                // a separate MAGAZINE_REMOVED event follows.
                user.eventBus.post(new User.UserEvent(User.Message.MAGAZINES_CHANGED, user, null));
                user.notifyObservers(User.Message.MAGAZINES_CHANGED, null);
                FlipboardManager.instance.getUser().eventBus.post(new User.UserEvent(User.Message.MAGAZINE_REMOVED, FlipboardManager.instance.getUser(), null));
            }

            @Override
            public void onError(final String message) {
                // The toast is UI work, so it is posted to the main thread while the failure is
                // logged right away.
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MagazineHelperKt.showErrorToast(activity);
                    }
                });
                log.debug("deleting magazine failed %s", message);
            }
        };

        fm.new DeleteMagazineRequest(user).send(magazineTarget, observer);
    }

    /**
     * Loads the information needed to share a magazine and hands it on to the share flow.
     *
     * @param activity the activity
     * @param section  the magazine to get share info about
     */
    public static void loadMagazineShareInfo(final FlipboardActivity activity, final Section section, String action) {
        // The shortened links arrive as a Pair. doOnNext performs the invite, the action argument
        // becomes navFrom for the usage event, and BindTransformer ties the stream to the
        // activity. Subscribing with an ObserverAdapter sets the chain going, since all the work
        // lives in doOnNext.
        FlapClient.shortenSection(activity, section.tocSection.getRemoteid(), section.getDisplayTitle(), section.getImageUrl(), true)
                .doOnNext(new InviteContributorByEmail(activity, section, action))
                .compose(BindTransformer.<Pair<String, String>>create(activity))
                .subscribe(new ObserverAdapter<Pair<String, String>>());
    }

    static void inviteContributorByEmail(FlipboardActivity activity, Section section, String username, String url, String navFrom) {
        // The composed message is built and sent here, while the usage event records the email
        // invite target.
        activity.startActivity(SocialHelper.buildShareMessage(activity, section.getCoverItem().getAuthorDisplayName(), section.getDisplayTitle(), username, url));
        // target_id marks this invite as email, which is what separates this event from the one
        // sent by showInviteToast.
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.partner_id, section.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Shows a toast naming the magazine and the invited contributor. It then records the same tap
     * event as the email path, but without a target_id.
     */
    static void showInviteToast(FlipboardActivity activity, Section section, String contributor, String url, String navFrom) {
        AndroidUtil.showToast(activity, String.format(FlipboardApplication.instance.getString(R.string.invited_contributor_toast),
                section.getDisplayTitle(), contributor));
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.partner_id, section.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Takes the magazine's shortened link and permalink (from FlapClient.shortenSection) and invites
     * contributors to it by email, under the user's own name, recording the tap as coming from [navFrom].
     */
    static class InviteContributorByEmail implements Action1<Pair<String, String>> {
        final FlipboardActivity activity;
        final Section section;
        final String navFrom;

        InviteContributorByEmail(FlipboardActivity activity, Section section, String navFrom) {
            this.activity = activity;
            this.section = section;
            this.navFrom = navFrom;
        }

        @Override
        public void call(Pair<String, String> links) {
            // The user's own screen name signs the invite; without a flipboard account or its user
            // info, it is null. Only links.first is used, as the invite URL.
            Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
            String username = account != null && account.userInfo != null ? account.userInfo.screenname : null;
            ShareHelper.inviteContributorByEmail(activity, section, username, links.first, navFrom);
        }
    }
}
