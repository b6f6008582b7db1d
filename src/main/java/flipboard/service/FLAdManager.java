/*
 * Tracks ad placement for one section, or one feed item within it, as the user flips pages. It
 * queries the Flint ad server in the background, keeps at most one pending ad, decides when that
 * ad may be placed, and reports impressions, skips and unplaced ads back to the server. reinit
 * resets every counter and issues the first query. nextAdToPlace hands over the pending ad once
 * enough pages were shown and records its page in a TreeMap keyed by doubled page index.
 * onPageLanded reports ads passed over between the previous and current page, counts forward
 * flips, and starts the next query once the placed ad was seen or passed. Query results arrive off
 * the caller's thread and are published to observers as AD_RECEIVED, with shared fields declared
 * volatile and changed inside synchronized(this) blocks.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.GroupFranchiseMeta;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Connectivity;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observable;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FLAdManager extends Observable<FLAdManager, FLAdManager.Message, Ad> {
    /**
     * Read from the accessibility service only on the first reinit of any instance in the process;
     * null means not read yet, and every later reinit reuses the cached value.
     */
    private static Boolean touchExplorationEnabled;
    /**
     * Fired with the Ad as payload when a query result is accepted, either as a new pending
     * non-native ad or as a new unseen native ad.
     */
    public enum Message { AD_RECEIVED, }

    public static final Log log = Log.getLog("admanager");

    /**
     * For ui components to determine how big the page they're putting the ad on is going to be.
     */
    public interface PageDimensionRetriever {
        /**
         * May return a zero width or height; queryAd then falls back to the screen dimensions.
         */
        Point getPageSize();
    }

    /**
     * current ad waiting to be placed. Resets to absent when it is placed
     */
    volatile AdAsset pendingAsset;
    /**
     * A native ad already given to observers but not yet landed on. While it is non-null, further
     * native results are reported as unplaced and onPageLanded starts no new query.
     */
    public Ad unseenAd;
    /**
     * Set when nextAdToPlace places an ad or a native ad is received; onPageLanded compares its
     * page with the landed page to detect that the user has flipped past it.
     */
    volatile Ad lastPlacedAd;

    private final String sectionId;
    private final FeedItem feedItem;
    /**
     * Counts forward page flips since the last ad cycle and is compared against the ad's
     * min_pages_before_shown in shouldShowAd and nextAdToPlace.
     */
    public volatile int pagesShown;
    /**
     * Sum of pageItemCount over counted pages; in this class it is only logged and returned by the
     * getter.
     */
    private volatile int itemsShownSinceLastAd;
    /**
     * Highest page counted so far, or -1 after reinit, so that flipping back does not raise
     * pagesShown again.
     */
    private volatile int lastPageIndexShown;
    /**
     * Page last passed to onPageLanded, or -1 after reinit; it is the start of the range that is
     * searched for skipped ads.
     */
    private volatile int currentPageIndex;
    /**
     * Non-null while an ad query is in flight. It blocks overlapping queries in onPageLanded, can
     * be cancelled by discardUnplacedAd, and is cleared in doOnTerminate.
     */
    volatile Subscription querySubscription;

    /**
     * Stays false until reinit runs, so every instance entry point below returns early before the
     * first reinit.
     */
    private boolean adsEnabled;

    private PageDimensionRetriever pageDimensionRetriever;

    /**
     * Keys are doubled page indices: an ad with an asset placed at page p uses key 2p, an
     * asset-less spot uses 2p-1, so a spot sorts just before its page. For example, an ad placed
     * at page 5 is stored under key 10, or under key 9 if it has no asset.
     */
    static class AdPageIndices {
        TreeMap<Integer, AdAsset> pagesByIndex = new TreeMap<Integer, AdAsset>();
    }
    /**
     * Replaced with a fresh map on every reinit, which drops the record of all earlier placements.
     */
    private AdPageIndices pageIndices;

    /**
     * Creates a new FLAdManager for the given section
     */
    public static FLAdManager forSection(String sectionId, PageDimensionRetriever pageDimensionRetriever) {
        // With no feed item, queries carry no partner code or service remote id.
        return new FLAdManager(sectionId, null, pageDimensionRetriever);
    }

    /**
     * Creates a new FLAdManager for the given feeditem
     */
    public static FLAdManager forFeedItem(String sectionId, FeedItem feedItem, PageDimensionRetriever pageDimensionRetriever) {
        return new FLAdManager(sectionId, feedItem, pageDimensionRetriever);
    }

    private FLAdManager(String sectionId, FeedItem feedItem, PageDimensionRetriever pageDimensionRetriever) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.pageDimensionRetriever = pageDimensionRetriever;
    }

    /**
     * Resets the state and fetches an ad from the server if ad fetching is enabled.
     */
    public final void reinit(int pageIndex, int pagesShown, List<String> groupsBeingShown) {
        // Runs before the reset, so a pending ad is reported as unplaced and an in-flight query is
        // unsubscribed. On the very first call adsEnabled is still false, so this does nothing.
        discardUnplacedAd(-1, false);

        log.debug("Reinit ad manager");
        pendingAsset = null;
        unseenAd = null;
        this.pagesShown = pagesShown;
        itemsShownSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastPlacedAd = null;
        querySubscription = null;
        currentPageIndex = -1;
        pageIndices = new AdPageIndices();

        // Ads are on unless the enable_ads setting is explicitly false.
        adsEnabled = FlipboardManager.instance.getSettingsPreferences().getBoolean("enable_ads", true);
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager)
                    FlipboardApplication.instance.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }
        // Touch exploration being on turns ads off for this manager, whatever the setting says.
        adsEnabled &= !touchExplorationEnabled;
        if (adsEnabled) {
            // The initial query asks for a cover image update and carries no impression data; the
            // given pagesShown is sent as the previous page count only if it is positive.
            queryAd(true, pageIndex, null, pagesShown, null, null, groupsBeingShown);
        }
    }

    public final int getPagesShown() {
        return this.pagesShown;
    }

    public final int getItemsShownSinceLastAd() {
        return this.itemsShownSinceLastAd;
    }

    /**
     * Call on every page landing. landedOnAd is the ad shown on that page or null, and
     * pageItemCount is the number of items on it.
     */
    public final void onPageLanded(int pageIndex, final Ad landedOnAd, int pageItemCount, List<String> groupsBeingShown) {
        if (!adsEnabled) {
            return;
        }

        // report skipped ads
        AdPageIndices adPageIndices = pageIndices;
        // Read outside the lock; it is -1 on the first landing after reinit, so that landing
        // searches keys from -2 upward.
        int prevPageIndex = currentPageIndex;

        NavigableMap<Integer, AdAsset> skippedAds;
        if (pageIndex > prevPageIndex) {
            // Both bounds are exclusive on doubled keys. Moving from page 2 to page 5 selects keys
            // 5 to 9: the spots before pages 3, 4 and 5 and the asset pages 3 and 4, but not page
            // 5 itself (key 10).
            skippedAds = adPageIndices.pagesByIndex.subMap(prevPageIndex * 2, false, pageIndex * 2, false);
            log.debug("forward adPages %s => %s(current, %s): %s", prevPageIndex, pageIndex, false, skippedAds.keySet());
        } else {
            // Flipping back from 5 to 2 selects the same keys 5 to 9; landing on the same page
            // again gives an empty range.
            skippedAds = adPageIndices.pagesByIndex.subMap(pageIndex * 2, false, prevPageIndex * 2, false);
            log.debug("backward adPages %s(current,%s) <= %s: %s", pageIndex, false, prevPageIndex, skippedAds.keySet());
        }

        // Entries are never removed from the map, so crossing the same range again reports the
        // same ads as skipped again.
        for (AdAsset adAsset : skippedAds.values()) {
            Ad skippedAd = adAsset.ad;
            trackImpression(skippedAd.getImpressionValue(), ImpressionEvent.SKIPPED, skippedAd.impression_tracking_urls);
        }

        boolean queryNeeded = false;

        String impressionValue = null;
        ImpressionEvent event = null;
        List<String> impTrackingUrls = null;
        int previousPagesShown = -1;

        // Request a new ad in the background if we landed on the page where the old ad was,
        // or if we skipped past the page where the old ad was going to be. Recording the data
        // to report to server if that happens.
        synchronized (this) {
            this.currentPageIndex = pageIndex;

            if (landedOnAd != null) {
                impressionValue = landedOnAd.getImpressionValue();
                event = ImpressionEvent.IMPRESSION;
                impTrackingUrls = landedOnAd.impression_tracking_urls;

                // Identity comparison, so only the exact native ad object handed to observers
                // clears unseenAd.
                if (landedOnAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedOnAd);
                }

                if (landedOnAd.dfpAd != null) {
                    // The DFP impression is posted through FlipboardManager instead of being
                    // recorded inside the synchronized block.
                    FlipboardManager.instance.post(new Runnable() {
                        @Override
                        public void run() {
                            landedOnAd.dfpAd.recordImpression();
                        }
                    });
                }

                if (pendingAsset == null && querySubscription == null && lastPlacedAd != null && unseenAd == null) {
                    // nothing is pending and the last placed ad has been seen, so ask for the next one
                    queryNeeded = true;
                    log.info("last ad with query %s, lastAdPageIndex=%s", pageIndex, lastPlacedAd.getPage());
                    // The count is captured before the reset so that the query can report how many
                    // pages led up to this ad. lastPageIndexShown is then set to the ad page, so
                    // that page is not counted in the new cycle.
                    previousPagesShown = pagesShown;
                    pagesShown = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = pageIndex;
                }
            } else {
                // For example, with lastPageIndexShown at 4, landing on 3 counts nothing and
                // landing on 6 adds one page plus its item count.
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    // Only do this for real page changes. If the user flips back, do not
                    // increase page count.
                    pagesShown++;
                    itemsShownSinceLastAd += pageItemCount;
                    lastPageIndexShown = pageIndex;
                }
                if (pendingAsset == null && querySubscription == null && lastPlacedAd != null && pageIndex >= lastPlacedAd.getPage() && unseenAd == null) {
                    // We skipped past the last placed ad, so request another one.
                    log.info("issuing new query because we skipped past last ad %s", pageIndex);
                    queryNeeded = true;
                    // The landed page becomes the first page of the new cycle. previousPagesShown
                    // is 0, so no page count is sent with the query.
                    pagesShown = 1;
                    itemsShownSinceLastAd = pageItemCount;
                    previousPagesShown = 0;
                    lastPageIndexShown = pageIndex;
                }
            }
        }

        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s",
                pageIndex, landedOnAd != null, pagesShown, lastPageIndexShown, itemsShownSinceLastAd, unseenAd);

        // The VAST payload comes from the landed ad's item, when it has one.
        Vast vast = null;
        if (landedOnAd != null && landedOnAd.item != null) {
            vast = landedOnAd.item.getVAST();
        }
        // When a query is needed, the impression for the landed ad travels with the query request
        // rather than through a separate trackImpression call.
        if (queryNeeded) {
            // Both branches that ask for a query set previousPagesShown (the landed-on-ad one to
            // the pages counted before its reset, the skipped-past one to 0), so this is a fallback.
            if (previousPagesShown < 0) {
                previousPagesShown = pagesShown;
            }

            if (vast == null) {
                queryAd(false, pageIndex, impressionValue, previousPagesShown, event, impTrackingUrls, groupsBeingShown);
            }
            else {
                // VAST ads: no impression value or tracking urls are sent
                queryAd(false, pageIndex, null, previousPagesShown, event, null, groupsBeingShown);
            }
        } else if (landedOnAd != null && vast == null) {
            // A landed non-VAST ad with no query gets its impression reported on its own. A landed
            // VAST ad with no query sends nothing from here.
            trackImpression(impressionValue, event, landedOnAd.impression_tracking_urls);
        }
    }

    /**
     * Builds the ad request from the section, the feed item, the network type and the settings
     * overrides, then subscribes on the io scheduler. An accepted result becomes either
     * pendingAsset (non-native) or unseenAd (native).
     */
    private void queryAd(final boolean shouldUpdateCoverImage, int pageIndex, String impressionValue, int previousPagesShown, ImpressionEvent event, List<String> impTrackingUrls, List<String> groupsBeingShown) {
        // Partner code and service remote id are only sent by managers created with forFeedItem.
        String partnerCode = feedItem != null ? feedItem.getPartnerID() : null;
        String remoteId = feedItem != null ? FlipboardManager.instance.getUser().getServiceRemoteId(feedItem.getService()) : null;

        NetworkInfo ni = Connectivity.getActiveNetworkInfo(FlipboardManager.instance.appContext);
        String netType;
        if (Connectivity.isWifi(ni))
            netType = "wifi";
        else if (Connectivity.isMobile(ni))
            netType = "mobile";
        else
            netType = "none";
        // The subtype is read only on mobile networks; it stays 0 for wifi and for no network.
        int netSubType = 0;
        if ("mobile".equals(netType))
            netSubType = ni.getSubtype();
        Section section = FlipboardManager.instance.getUser().findSection(sectionId);
        String topTopicTitle = null;

        if (section != null) {
            // The root topic of the user's matching section, if any, is sent as the top topic
            // title.
            topTopicTitle = section.getMeta2().getRootTopic();
        }

        // When neither an impression value nor an event is given, the impression value, event key
        // and timestamp are all passed as null.
        boolean reporting = impressionValue != null || event != null;
        String adOverride = FlipboardManager.instance.getSettingsPreferences().getString("ad_override", null);
        String adOrder = FlipboardManager.instance.getSettingsPreferences().getString("order_override", null);
        // The frequency-cap and cover-image flags are passed as null rather than false when they
        // are off.
        rx.Observable<FlintObject> displayQuery = FlintClient.INSTANCE.getClient().adQuery(sectionId,
                partnerCode,
                groupsBeingShown, pageIndex, adOverride,
                adOrder, reporting ? impressionValue : null,
                reporting ? (event != null ? event.key : null) : null,
                !reporting ? null : System.currentTimeMillis(),
                previousPagesShown > 0 ? previousPagesShown : null, // 0 is not sent
                remoteId, netType, netSubType,
                topTopicTitle, FlipboardManager.instance.getSettingsPreferences().getBoolean("disable_ad_frequency_cap", false) ? true : null,
                shouldUpdateCoverImage ? shouldUpdateCoverImage : null);
        // On complete or error, the chain validates the response, adjusts the first ad, resolves
        // network ads, clears querySubscription, and then hands each resulting ad to onNext.
        querySubscription = displayQuery.subscribeOn(Schedulers.io())
                .doOnNext(new Action1<FlintObject>() {
                    @Override
                    public void call(FlintObject ad_query_response) {
                        if (ad_query_response.ads == null || ad_query_response.ads.isEmpty()) {
                            // An empty or missing ad list becomes an error, which onError only
                            // logs; no retry is made.
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new Func1<FlintObject, rx.Observable<Ad>>() {
                    @Override
                    public rx.Observable<Ad> call(FlintObject ad_query_response) {
                        // Only the first ad is normalised here, but the whole list is passed to
                        // handleNetworkAd.
                        Ad ad = ad_query_response.ads.get(0);
                        if (ad.isNative()) {
                            // A native ad with no item minimum inherits its page minimum.
                            if (ad.min_items_before_shown == 0) {
                                ad.min_items_before_shown = ad.min_pages_before_shown;
                            }

                            if (ad.item != null) {
                                FeedItem feedItem = ad.item;
                                // When the excerpt is empty, the subtitle is moved into the
                                // excerpt and the subtitle is cleared.
                                if (JavaUtil.isNullOrEmpty(feedItem.getExcerptText())) {
                                    feedItem.setExcerptText(feedItem.getSubtitle());
                                    feedItem.setSubtitle(null);
                                }
                                // Called only for its side effect; the returned text is discarded.
                                feedItem.getStrippedExcerptText();
                            }
                        }

                        return NativeAdHelper.INSTANCE.handleNetworkAd(ad_query_response.ads);
                    }
                })
                // clears the querySubscription
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        // Runs on both success and error, so the next onPageLanded can start
                        // another query either way.
                        querySubscription = null;
                    }
                })
                .subscribe(new ObserverAdapter<Ad>() {
                    @Override
                    public void onNext(Ad ad) {
                        final Ad.Asset assetToLoad;
                        boolean isPotentialAd;

                        synchronized (FLAdManager.this) {
                            // A result is accepted only while no non-native ad is pending;
                            // otherwise it falls through and is reported as unplaced below.
                            if (ad != null && pendingAsset == null) {
                                ad.setTime(System.currentTimeMillis());
                                isPotentialAd = true;

                                // Native ads never become pendingAsset, so shouldShowAd and
                                // nextAdToPlace ignore them; they are tracked only through
                                // unseenAd.
                                if (ad.isNative()) {
                                    assetToLoad = null;
                                } else {
                                    Point pageSize = pageDimensionRetriever.getPageSize();
                                    // This writes the screen size into the Point returned by the
                                    // retriever.
                                    if (pageSize.x == 0 || pageSize.y == 0) {
                                        pageSize.set(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight());
                                    }
                                    // If no asset is chosen and this returns null, nextAdToPlace
                                    // later files the ad as an asset-less spot at key 2p-1.
                                    Ad.Asset asset = ad.getBestAssetToDisplay(pageSize.x, pageSize.y, false);
                                    pendingAsset = new AdAsset(ad, asset);
                                    assetToLoad = pendingAsset.asset;
                                }
                            } else {
                                assetToLoad = null;
                                isPotentialAd = false;
                            }
                        }

                        if (isPotentialAd) {
                            if (ad.isNative()) {
                                // Checked outside the lock. A second native ad that arrives while
                                // one is still unseen is reported as unplaced and is never shown.
                                if (unseenAd == null) {
                                    lastPlacedAd = ad;
                                    unseenAd = ad;
                                    notifyObservers(Message.AD_RECEIVED, ad);
                                } else {
                                    trackImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                                }
                            } else {
                                notifyObservers(Message.AD_RECEIVED, ad);
                            }
                        } else if (ad != null) {
                            // an ad is already pending, so this one is reported as unplaced
                            trackImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                        }

                        if (assetToLoad != null) {
                            // The image preload starts after the lock is released.
                            Load.with(FlipboardApplication.instance).load(assetToLoad.url).preload();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.error("QUERY FAIL %s", e.getMessage());
                    }

                });

        // Third-party tracking URLs for an impression are requested right away, whatever the
        // outcome of the query.
        if (event == ImpressionEvent.IMPRESSION) {
            if (impTrackingUrls != null && !impTrackingUrls.isEmpty()) {
                requestTrackingUrls(impTrackingUrls);
            }
        }
    }

    /**
     * Sends the impression of the given ad to the server.
     * @param event an identifier indicating how this ad was displayed
     */
    public static void trackImpression(final String impressionValue, final ImpressionEvent event, final List<String> impressionTrackingUrl) {
        // The request is not awaited; a failure is only logged.
        long timeNow = System.currentTimeMillis();
        FlintNetwork network = FlintClient.INSTANCE.getClient();
        rx.Observable<FlintObject> result = network.adImpression(impressionValue,
                event != null ? event.key : null, timeNow);
        result.subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<FlintObject>() {
            @Override
            public final void onError(Throwable e) {
                log.error("IMPRESSION FAIL %s", e.getMessage());
            }
        });

        // Third-party tracking URLs are requested only for IMPRESSION; skipped and unplaced events
        // are reported only to the ad server.
        if (event == ImpressionEvent.IMPRESSION) {
            if (impressionTrackingUrl != null && !impressionTrackingUrl.isEmpty()) {
                requestTrackingUrls(impressionTrackingUrl);
            }
        }
    }

    /**
     * Empty or null metric names are ignored, and the value is sent as 0.
     */
    public static void logAdMetric(String metric) {
        if (!TextUtils.isEmpty(metric)) {
            sendAdMetric(metric, System.currentTimeMillis(), 0, null);
        }
    }

    /**
     * The given time is sent as the metric value, and the current time as the timestamp.
     */
    public static void logAdMetricAtTime(String metric, long time) {
        sendAdMetric(metric, System.currentTimeMillis(), time, null);
    }

    public static void logAdMetricWithValue(String metric, long time, Integer count) {
        sendAdMetric(metric, System.currentTimeMillis(), time, count);
    }

    private static void sendAdMetric(final String metric, final long timeNow, long value, Integer count) {
        // All three public metric helpers end here and fire a request that is not awaited.
        log.info("logging ad metric: " + metric);
        FlintNetwork network = FlintClient.INSTANCE.getClient();
        rx.Observable<FlintObject> result = network.adMetric(metric,value, timeNow, count);
        result.subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<FlintObject>() {
            @Override
            public final void onError(Throwable e) {
                log.error("IMPRESSION FAIL %s", e.getMessage());
            }
        });
    }

    public static void requestTrackingUrls(final List<String> trackingUrls) {
        // Each non-empty URL gets its own retrying request flagged as tracking. Callers in this
        // class check for null or empty lists before calling.
        for (String trackingUrl : trackingUrls) {
            if (!TextUtils.isEmpty(trackingUrl)) {
                FlipboardManager manager = FlipboardManager.instance;
                Flap.HttpRetryRequest request = manager.new HttpRetryRequest(manager.getUser());
                request.isTrackingRequest = true;
                request.send(trackingUrl);
            }
        }
    }


    public static void trackAdClick(final String remoteId, final List<String> trackingUrls) {

        // The click is reported to the ad server only when a remote id is given; tracking URLs are
        // requested independently.
        if (!TextUtils.isEmpty(remoteId)) {
            log.info("logging ad click: " + remoteId);
            FlintNetwork network = FlintClient.INSTANCE.getClient();
            rx.Observable<FlintObject> result = network.adClick(remoteId, System.currentTimeMillis());
            result.subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<FlintObject>() {
                @Override
                public final void onError(Throwable e) {
                    log.warn("ad click request failed with error: %s", e.getMessage());
                }
            });
        }

        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            requestTrackingUrls(trackingUrls);
        }
    }

    public static void openAdLink(Context context, Section section, final Ad ad, String linkUrlStr) {
        if (linkUrlStr != null) {
            if (linkUrlStr.startsWith("market:")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrlStr)));
            }
            else if (linkUrlStr.startsWith("flipboard:")) {
                // 1st check if it is a showSection intent
                Uri uri = Uri.parse(linkUrlStr);

                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    String remoteId = uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(remoteId)) {
                        String sectionTitle = uri.getQueryParameter("title");
                        String sectionImageUrl = uri.getQueryParameter("imageURL");
                        String sectionService = "flipboard";
                        String navFrom = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(navFrom)) {
                            navFrom = "advertisement";
                        }
                        Section targetSection = FlipboardManager.instance.getUser().findSection(remoteId);

                        if (targetSection == null) {
                            // An unknown section is created from the link parameters and added to
                            // the user's sections before it is opened.
                            targetSection = new Section(remoteId, null, sectionTitle, sectionService, sectionImageUrl, false);
                            FlipboardManager.instance.getUser().addSection(targetSection);
                        }

                        // The target section carries the ad id, the ad's usage type in its title,
                        // and the remote id of the section the ad was shown in as its subtitle.
                        targetSection.adId = ad.ad_id;
                        targetSection.title = UsageHelper.getUsageType(ad);
                        targetSection.subtitle = section.tocSection.getRemoteid();
                        context.startActivity(ActivityUtil.createSectionIntent(context, targetSection.tocSection.getRemoteid(), navFrom));
                    }
                } else if (!FlipboardUrlHandler.handleUrl(context, uri, "advertisement", null)) {
                    ActivityUtil.openUrl(context, linkUrlStr, ad, section);
                }
            } else {
                ActivityUtil.openUrl(context, linkUrlStr, ad, section);
            }
        }
    }

    /**
     * True when a non-native ad is pending and has either expired or waited enough pages. Expired
     * ads also return true so that nextAdToPlace runs and discards them.
     */
    public final boolean shouldShowAd() {
        if (adsEnabled) {
            AdAsset adAsset = pendingAsset;
            if (adAsset != null) {
                Ad ad = adAsset.ad;
                long now = System.currentTimeMillis();
                if (ad.isExpired(now) || pagesShown >= ad.min_pages_before_shown) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the FLAdManager whether it has an ad to place on the page the user is about to be shown.
     * If it does, that ad is returned, and the pending ad is cleared out of the FLAdManager.
     * An expired pending ad is discarded and a new one is requested.
     */
    public final AdAsset nextAdToPlace(int pageToShow, GroupFranchiseMeta groupMeta, List<String> groupsBeingShown) {
        if (!adsEnabled) {
            return null;
        }

        log.debug("next ad %s, currentPageIndex=%s", pendingAsset != null, pageToShow);

        if (!shouldShowAd()) {
            return null;
        }

        Ad unplacedAd = null;
        AdAsset adToPlace = null;
        synchronized (this) {
            AdAsset adAsset = pendingAsset;
            // An ad is placed only on the last page of a franchise group; a null group meta counts
            // as last.
            boolean isLastInSection = groupMeta == null || groupMeta.index == groupMeta.count - 1;
            if (adAsset != null && isLastInSection) {
                Ad ad = adAsset.ad;
                long now = System.currentTimeMillis();
                // An expired ad is dropped and then reported as unplaced on a fresh query after
                // the lock is released.
                if (ad.isExpired(now)) {
                    pendingAsset = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
                    unplacedAd = ad;
                } else if (pagesShown >= ad.min_pages_before_shown) {
                    // The ad goes one page after the later of the page being shown and the last
                    // counted page. For example, pageToShow 7 with lastPageIndexShown 9 gives
                    // insertPage 10.
                    int insertPage = Math.max(pageToShow, lastPageIndexShown) + 1;
                    log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", insertPage, pageToShow, lastPageIndexShown, pagesShown, itemsShownSinceLastAd);
                    adToPlace = adAsset;
                    pendingAsset = null;
                    ad.setPage(insertPage);
                    lastPlacedAd = ad;

                    AdPageIndices adPageIndices = pageIndices;
                    if (adAsset.asset == null) {
                        // no asset, insert a 'spot' for the ad
                        adPageIndices.pagesByIndex.put(insertPage * 2 - 1, adAsset);
                    } else {
                        adPageIndices.pagesByIndex.put(insertPage * 2, adAsset);
                    }
                }
            }
        }

        if (unplacedAd != null) {
            log.debug("No unplaced ad, trying to get a new one");
            // The new query reports the expired ad as UNPLACED and sends the current pagesShown.
            queryAd(false, pageToShow, unplacedAd.getImpressionValue(), pagesShown, ImpressionEvent.UNPLACED, unplacedAd.impression_tracking_urls, groupsBeingShown);
        }

        return adToPlace;
    }

    /**
     * Returns whether hit rects should be highlighted on ad pages, for debugging purposes.
     */
    public static boolean shouldShowHitRects() {
        return FlipboardManager.instance.getSettingsPreferences().getBoolean("show_hitrects_for_ads", false);
    }

    /**
     * Call this when the pending ad needs to be discarded, such as when the article is reset.
     *
     * @param pageIndex pageIndex of the unplaced ad
     * @param reinsert whether or not to place a new request.
     */
    public final void discardUnplacedAd(int pageIndex, boolean reinsert) {
        if (!adsEnabled)
            return;

        // reinsert needs a real page index for the replacement query.
        assert !reinsert || pageIndex >= 0;

        final AdAsset toDiscard;
        final boolean cancelQuery;
        synchronized (this) {
            // A pending ad takes precedence; an in-flight query is cancelled only when nothing is
            // pending.
            if (pendingAsset != null) {
                toDiscard = pendingAsset;
                pendingAsset = null;
                cancelQuery = false;
            } else if (querySubscription != null) {
                querySubscription.unsubscribe();
                cancelQuery = true;
                toDiscard = null;
            } else {
                cancelQuery = false;
                toDiscard = null;
            }
        }
        if (toDiscard != null) {
            // reported back to the server as 'unplaced'
            log.debug("Discarding unplaced ad, replacing: " + String.valueOf(reinsert));
            if (reinsert) {
                // With reinsert, the unplaced report rides on the replacement query; without it,
                // the ad is reported on its own.
                queryAd(false, pageIndex, toDiscard.ad.getImpressionValue(), pagesShown, ImpressionEvent.UNPLACED, toDiscard.ad.impression_tracking_urls, null);
            } else {
                trackImpression(toDiscard.ad.getImpressionValue(), ImpressionEvent.UNPLACED, toDiscard.ad.impression_tracking_urls);
            }
        } else if (reinsert && cancelQuery) {
            log.info("discarding in progress ad");
            // reported back to the server as 'unplaced'
            queryAd(false, pageIndex, null, pagesShown, ImpressionEvent.UNPLACED, null, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    /**
     * Reports any pending ad as unplaced or cancels an in-flight query, and requests no
     * replacement.
     */
    public final void discardAd() {
        discardUnplacedAd(-1, false);
    }

    /**
     * Pairs an ad with the asset chosen for the page size; asset is null for spots, which are
     * keyed at 2p-1 in AdPageIndices.
     */
    public static class AdAsset {
        public final Ad ad;
        public Ad.Asset asset;

        public AdAsset(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /**
     * The key of each constant is the event string sent to the ad server.
     */
    public enum ImpressionEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"), // ad was not shown to user but passed by
        UNPLACED("unplaced"); // ad was received but never placed

        ImpressionEvent(String key) {
            this.key = key;
        }

        public final String key;
    }
}
