/*
 * Inflates the flip panel, shows the user's own and contributor magazines in a grid, and posts the
 * feed item into the magazine the user picks, along with the caption, its mentions and optional
 * Twitter or Facebook shares. A pick goes through onMagazineSelected to flipToMagazine. That
 * method first uploads a local image and re-enters itself with the remote URL. It creates a real
 * magazine on the server when a dummy magazine was picked, and ends in submitFlip, which sends the
 * compose request and the usage event. Magazines made from the floating button arrive as
 * MagazineAddedEvent on the user data bus and are flipped into the same way. sourceUrl and
 * isLocalImage are shared state that the upload step rewrites before the second pass.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.section.component.MagazineGridPresenter;
import flipboard.io.NetworkManager;
import flipboard.io.UserDataCache;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.FLAdManager;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageToUpload;
import flipboard.util.SocialHelper;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Builds and controls the flip UI.
 */
public class FlipUIController implements MagazineGridPresenter.OnMagazineSelectedListener {
    final FlipboardActivity activity;
    public final View rootView;
    RecyclerView magazineGridRecyclerView;
    FLMentionEditText commentary;
    FLChameleonToggleButton twitterShareToggle;
    FLChameleonToggleButton facebookShareToggle;
    FloatingActionButton createMagazineFab;
    int defaultColor;
    int selectedColor;
    private final Section section;
    /**
     * Called on every path that completes a flip, with no null check, so callers must pass a
     * non-null listener.
     */
    FlipUIController.OnFlipFinishedListener flipFinishedListener;
    /**
     * True while sourceUrl names an on-device image that still has to be uploaded. It is cleared
     * once the upload returns a remote URL.
     */
    boolean isLocalImage;
    String sourceUrl;
    private final FeedItem feedItem;
    final String navFrom;

    public FlipUIController(FlipboardActivity activity, Section section, FeedItem feedItem,
                            String navFrom, OnFlipFinishedListener flipFinishedListener) {
        // attachToRoot is false, so the owner must add rootView to a parent itself. The content
        // view only supplies layout parameters.
        rootView = LayoutInflater.from(activity).inflate(R.layout.flip_ui, activity.getContentView(), false);
        // Binding must come before any use of the caption field, the toggles, the grid, the button
        // or the two colors below.
        ButterKnife.bind(this, rootView);
        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navFrom = navFrom;
        commentary.setService("flipboard");
        commentary.setText(null);

        this.flipFinishedListener = flipFinishedListener;

        sourceUrl = feedItem.getSourceURL();
        // An image item whose source is not an http or https URL, such as a file path, counts as
        // local and is uploaded before flipping.
        isLocalImage = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);
        final MagazineGridPresenter presenter = new MagazineGridPresenter(
                magazineGridRecyclerView, false, false, null);
        presenter.updateMagazines(FlipboardManager.instance.getUser().getMagazines(),
                FlipboardManager.instance.getUser().contributorMagazines, null);
        // Set after the magazines are loaded; a tapped tile calls onMagazineSelected on this
        // controller.
        presenter.magazineSelectedListener = this;
        int color = ContextCompat.getColor(activity, R.color.grey_light);
        createMagazineFab.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        createMagazineFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateCustomMagazineActivity.Companion.launch(activity,
                        CreateCustomMagazineActivity.Type.Magazine, false, "flip_ui", 2732);
            }
        });


        // Copied into a new list so the loop does not walk the manager's own collection.
        List<Account> accounts = new ArrayList<>(FlipboardManager.instance.getComposeAccounts());
        List<String> shareAccounts = null;
        User user = FlipboardManager.instance.getUser();
        // With no user state, shareAccounts stays null and every shown toggle starts unchecked.
        if (user.userState != null) {
            shareAccounts = user.userState.getSelectedShareServices();
        }
        // Only twitter and facebook accounts reveal a toggle. Other services fall through the
        // switch, and a toggle with no matching account keeps the visibility set in the layout.
        for (Account account : accounts) {
            int serviceTileColor;
            switch (account.getService()) {
                case "twitter":
                    // The configured tile color is a hex string without alpha, so "#FF" is put in
                    // front to make it opaque; for example "abcdef" becomes "#FFabcdef".
                    // Color.parseColor throws if the result is not a valid color.
                    serviceTileColor = Color.parseColor("#FF" + FlipboardManager.getConfigService("twitter").tocServiceTileColor);
                    twitterShareToggle.setColors(defaultColor, serviceTileColor, selectedColor, serviceTileColor);
                    // Starts checked only when the user's saved share services include this
                    // service.
                    twitterShareToggle.setChecked(shareAccounts == null ? false : shareAccounts.contains(account.getService()));
                    twitterShareToggle.setVisibility(View.VISIBLE);
                    break;
                case "facebook":
                    serviceTileColor = Color.parseColor("#FF" + FlipboardManager.getConfigService("facebook").tocServiceTileColor);
                    facebookShareToggle.setColors(defaultColor, serviceTileColor, selectedColor, serviceTileColor);
                    facebookShareToggle.setChecked(shareAccounts == null ? false : shareAccounts.contains(account.getService()));
                    facebookShareToggle.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Both a click and gaining focus notify the optional listener, so it can be called more
        // than once for one edit. A null listener is skipped.
        commentary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beganEditingCaptionListener != null) {
                    beganEditingCaptionListener.onBeganEditingCaption();
                }
            }
        });

        commentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (beganEditingCaptionListener != null && hasFocus) {
                    beganEditingCaptionListener.onBeganEditingCaption();
                }
            }
        });

        // Composed with BindTransformer on rootView and delivered on the main thread, where
        // submitFlip touches the caption views.
        UserDataCache.eventBus.events().compose(BindTransformer.create(rootView)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter() {
                    @Override
                    public void onNext(Object me) {
                        // Every event on this bus is cast to UserDataCacheEvent, but only
                        // MagazineAddedEvent is acted on.
                        UserDataCache.UserDataCacheEvent event = (UserDataCache.UserDataCacheEvent) me;
                        super.onNext(event);
                        if (event instanceof UserDataCache.UserDataCacheEvent.MagazineAddedEvent) {
                            String remoteId = ((UserDataCache.UserDataCacheEvent.MagazineAddedEvent) event).magazineId;
                            // The new magazine is matched by remote id among all the user's
                            // magazines. The first match is flipped into and ends the flip; if
                            // nothing matches, the event is ignored.
                            for (Magazine mag : FlipboardManager.instance.getUser().getAllMagazines()) {
                                if (mag.remoteid.equals(remoteId)) {
                                    submitFlip(mag);
                                    FlipUIController.this.flipFinishedListener.onFlipFinished();
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public final void onMagazineSelected(MagazineGridPresenter.MagazineGridItem magazine) {
        // Read-only users get a login prompt, and nothing is flipped.
        if (FlipboardManager.instance.getUser().isReadOnly()) {
            SocialHelper.showLoginPrompt(activity, "magazine_create");
        } else {
            // Selected grid items are cast to MagazineTileItem, so the grid must only report tile
            // items here.
            flipToMagazine(((MagazineGridPresenter.MagazineTileItem) magazine).magazine);
        }
    }

    final void flipToMagazine(final Magazine magazine) {
        // A local image takes two passes: this one uploads it, and the call from onNext finds
        // isLocalImage false and takes the network branch.
        if (isLocalImage) {
            final String path = sourceUrl;
            // Local images need the storage permission and are uploaded through FlapClient before flipping
            activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).flatMap(new Func1<Boolean, Observable<String>>() {
                @Override
                public Observable<String> call(Boolean aBoolean) {
                    // The upload runs on an io thread; the server's url of the image is handed
                    // back on the main thread.
                    return FlapClient.uploadImage(new ImageToUpload(path, new File(path).getName()))
                            .observeOn(AndroidSchedulers.mainThread());
                }
            }).flatMap(new Func1<String, Observable<String>>() {
                @Override
                public Observable<String> call(String remoteUrl) {
                    return Observable.just(remoteUrl);
                }
            }).compose(BindTransformer.<String>create(rootView)).compose(activity.getLifecycleProvider().<String>bindToLifecycle()).subscribe(new ObserverAdapter<String>() {
                @Override
                public void onNext(String remoteUrl) {
                    // Rewriting the shared state before recursing makes the next pass flip the
                    // remote URL. A later failure in that pass does not upload again.
                    sourceUrl = remoteUrl;
                    isLocalImage = false;
                    flipToMagazine(magazine);
                }

                @Override
                public void onError(Throwable e) {
                    // When the permission request or the upload fails, only an error toast is
                    // shown and flipFinishedListener is not called.
                    FLToast.showError(activity, activity.getResources().getString(R.string.error_generic));
                }
            });
        } else {
            if (magazine.isDummyMagazine) {
                // This is a dummy magazine, lets create a real one
                final FlipboardManager manager = FlipboardManager.instance;
                // The server's "magazine" map is turned into a Magazine by a round trip through
                // JSON. If the map is missing or does not parse, nothing is flipped and no error
                // is shown.
                Flap.TypedResultObserver<Map<String, Object>> observer = new Flap.TypedResultObserver<Map<String, Object>>() {
                    @Override
                    public final void onResult(Map<String, Object> ret) {
                        Map<String, Object> magazineResult =
                                JavaUtil.getMap(ret, "magazine");
                        if (magazineResult != null) {
                            final Magazine magazine = JsonSerializationWrapper.fromJson(
                                    JsonSerializationWrapper.toJson(magazineResult), Magazine.class);
                            if (magazine != null) {
                                // The created magazine is logged and added to the user before the
                                // flip is sent on the main thread.
                                FlipboardUtil.logMagazineCreated(magazine, navFrom);
                                manager.getUser().addMagazine(magazine);
                                manager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitFlip(magazine);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public final void onError(String message) {
                        manager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The message is connection-unavailable when the network is not
                                // allowed, and the generic error otherwise.
                                String message = !NetworkManager.isConnectionAllowed() ? activity.getString(R.string.error_connection_unavailable) : activity.getString(R.string.error_generic);
                                activity.statusToast().show(R.drawable.ic_toast_remove, message);
                            }
                        });
                    }
                };
                // A magazine with no link sends a null image URL to the create request.
                String nullableImageUrl = magazine.link != null ? magazine.link.toString() : null;
                manager.new CreateMagazineRequest(manager.getUser())
                        .create(magazine.title, magazine.magazineVisibility, nullableImageUrl, observer);
            } else {
                submitFlip(magazine);
            }
            // Posted for both the dummy and the normal branch without waiting for the create
            // request. The finish listener can therefore run before the created magazine receives
            // the flip.
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    flipFinishedListener.onFlipFinished();
                }
            });
        }
    }

    final void submitFlip(final Magazine magazine) {
        // Reads the caption views, so it must run on the main thread. The success toast at the end
        // is shown right after sending, before the server answers.
        List<MentionLink> mentions = commentary.getMentions();
        final String caption = commentary.getStrippedText();
        final UsageEvent event = UsageHelper.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
        String partnerId = magazine.getAuthStrippedRemoteId();
        final List<String> shareServices = new ArrayList<>();
        // Shares are added only when the raw caption text is not empty. For example, a checked
        // Twitter toggle with no caption shares nowhere.
        if (commentary.length() > 0) {
            if (twitterShareToggle.isChecked()) {
                shareServices.add("twitter");
            }
            if (facebookShareToggle.isChecked()) {
                shareServices.add("facebook");
            }
        }

        event.set(UsageEvent.CommonEventData.type, (magazine.isMagazineVisible()) ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, partnerId);
        // A caption "nice" with one mention records with_caption, number_items 4 and tap_count 1.
        event.set(UsageEvent.CommonEventData.method, caption.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        event.set(UsageEvent.CommonEventData.target_id, shareServices);
        event.set(UsageEvent.CommonEventData.number_items, caption.length());
        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);

        AdNativeImpressionValues adMetricValues = feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            // The item's flip tracking URLs are requested before the compose call, whatever its
            // outcome.
            FLAdManager.requestTrackingUrls(adMetricValues.flip);
        }

        if (magazine.magazineIsDefault) {
            // Report on whether this was a default magazine
            String itemType = AndroidUtil.concat("default_", magazine.title);
            // For example, a default magazine titled "Favorites" is recorded as
            // "default_Favorites".
            event.set(UsageEvent.CommonEventData.magazine_type, itemType);
        }

        final String sectionRemoteId;
        // Without a section, the compose request carries a null section id.
        if (section != null) {
            sectionRemoteId = section.tocSection.getRemoteid();
        } else {
            sectionRemoteId = null;
        }

        List<String> services = new ArrayList<>();
        // The magazine target always comes first, then the shares, e.g. [target, "twitter",
        // "facebook"].
        services.add(magazine.magazineTarget);
        services.addAll(shareServices);
        // Held in finals so the background callback uses the URL as it was when the flip was sent.
        final String sourceURL = sourceUrl;
        final FeedItem feedItem = this.feedItem;

        // Runs on an io thread. The map throws on an unsuccessful result, which routes to onError,
        // so the section refresh, the dirty flag and the usage event happen only on success.
        FlapClient.getClient().compose(caption, magazine.service, sourceURL, sectionRemoteId, services, mentions)
                .subscribeOn(Schedulers.io())
                .map(new Func1<FlapObjectResult<String>, String>() {
                    @Override
                    public String call(FlapObjectResult<String> ret) {
                        if (!ret.getSuccess()) {
                            throw new RuntimeException("Flap returned false");
                        }

                        Section magazineSection = FlipboardManager.instance.getUser().findSection(magazine.remoteid);
                        if (magazineSection != null) {
                            Section.refresh(magazineSection, true);
                        }

                        FlipboardManager.instance.getUser().setDirty(true);
                        event.submit();
                        return ret.getResult();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
            @Override
            public final void onNext(String response) {
                // After a successful compose, flip tracking for the item's ad is requested too.
                Ad ad = feedItem.getFlintAd();
                if (ad != null) {
                    // The ad's own metric values are those of its item.
                    AdNativeImpressionValues metricValues = ad.item != null ? ad.item.getAdMetricValues() : null;
                    if (metricValues != null) {
                        FLAdManager.requestTrackingUrls(metricValues.flip);
                    }
                }
            }

            @Override
            public final void onError(Throwable e) {
                // The error toast is built on the application context rather than the activity.
                Context context = FlipboardApplication.instance;
                FLToast toast = new FLToast(context);
                String message = (!NetworkManager.isConnectionAllowed() ? context.getString(R.string.error_connection_unavailable)
                        : context.getString(R.string.error_generic));
                toast.show(R.drawable.ic_toast_remove, message);
            }
        });
        // Add a toast too
        FLToast.showMessage(activity, String.format(activity.getString(R.string.post_was_added), magazine.title));
    }

    /**
     * Optional; both caption listeners check it for null before calling it.
     */
    public OnBeganEditingCaptionListener beganEditingCaptionListener;

    public interface OnFlipFinishedListener {
        void onFlipFinished();
    }

    public interface OnBeganEditingCaptionListener {
        void onBeganEditingCaption();
    }
}
