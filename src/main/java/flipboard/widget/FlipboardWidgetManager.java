/*
 * Keeps the home-screen widgets fed with items from the current user's cover stories section, and
 * schedules their periodic refresh. A lazily created singleton observes that section, and when an
 * update ends it selects and shuffles displayable items, then broadcasts an update to every widget
 * instance. It also reschedules a repeating alarm. Observers on the sections set and the network
 * keep it tied to the current user and retry a pending update once a connection is allowed.
 * AlarmReceiver handles the alarm and boot broadcasts: it decides whether to refresh cover stories
 * and then re-arms the alarm. The widget count and last alarm time live in the "widget_state"
 * preferences.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.ConfigManager;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

/**
 * Worker class that updates the data shown in the widgets, and provides methods to support scheduling, etc...
 * This class uses a lazy singleton pattern
 */
public class FlipboardWidgetManager implements Observer {

    static final Log log = Log.getLog("widget");

    /**
     * Created on first getInstance() call with the application context, and kept for the life of
     * the process.
     */
    static FlipboardWidgetManager instance;

    final Context context;
    final SharedPreferences prefs;

    /**
     * Items chosen by selectItems(); rebuilt from scratch on every call.
     */
    ArrayList<WidgetItem> widgetItems;
    SparseIntArray widgetItemPositions;
    /**
     * -1 means the count is not known yet; AlarmReceiver then counts the widget instances before
     * deciding whether widgets are active.
     */
    int widgetCount = -1;
    /**
     * Set by an EXCEPTION message and consumed by the next END_UPDATE, so a failed update does not
     * replace the current widgetItems.
     */
    boolean sectionUpdateFailed;
    Section section;
    /**
     * When true, the network observer calls updateWidgets() the next time a connection is allowed
     * and clears the flag.
     */
    boolean networkUpdatePending;

    @Override
    public final void notify(Object target, Object arg1, Object arg2) {
        final Section section = (Section) target;
        Section.Message message = (Section.Message) arg1;
        log.debug("section update: %s -> %s, status=%s", section, message, sectionUpdateFailed);
        // Messages from any section other than the one currently tracked are ignored.
        if (section == this.section) {
            if (message == Section.Message.EXCEPTION) {
                sectionUpdateFailed = true;
            } else if (message == Section.Message.END_UPDATE) {
                // After a failed update the old items are kept, but the widgets are still redrawn
                // and the alarm re-armed, so the schedule continues.
                if (sectionUpdateFailed) {
                    // swallow the error
                    sectionUpdateFailed = false;
                } else if (section.hasItems()) {
                    selectItems(section);
                }
                updateWidgets();
                rescheduleAlarm();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances, each registering
     * its own observers.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(FlipboardApplication.instance);
        }
        return instance;
    }

    private FlipboardWidgetManager(Context ctx) {
        this.context = ctx;
        this.prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
        this.widgetItems = new ArrayList<>();
        this.widgetItemPositions = new SparseIntArray();
        // Missing key gives -1 (unknown), because saveWidgetCount removes the key when the count
        // drops to zero.
        this.widgetCount = prefs.getInt("widget_count", -1);

        final User user = FlipboardManager.instance.getUser();
        this.section = user.coverStoriesSection;
        if (user.isReady()) {
            this.section.addObserver(this);
            if (FlipboardManager.instance.getUser().isReady()) {
                // An empty fetch result triggers a section refresh, whose END_UPDATE message later
                // reaches notify(); items already present are shown right away.
                this.section.fetchItems().subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        List<FeedItem> items =(List<FeedItem>) o;
                        if (items.isEmpty()) {
                            Section.refresh(section, false);
                        } else {
                            selectItems(section);
                            updateWidgets();
                        }
                    }
                });
            }
        }

        FlipboardManager.instance.addSectionsObserver(new Observer() {
            @Override
            public final void notify(Object target, Object arg1, Object arg2) {
                FlipboardManager.SectionsAndAccountMessage message = (FlipboardManager.SectionsAndAccountMessage) arg1;
                // On a user switch the section field is replaced, so notify() starts matching the
                // new section and stops matching the old one.
                if (message == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                    // user has changed; move our observer to the new user's cover stories section
                    section.removeObserver(FlipboardWidgetManager.this);
                    section = FlipboardManager.instance.getUser().coverStoriesSection;
                    section.addObserver(FlipboardWidgetManager.this);
                    log.debug("switch user/section: %s", section);
                    selectItems(section);
                    rescheduleAlarm();
                }
            }
        });

        NetworkManager.INSTANCE.addObserver(new Observer() {
            @Override
            public final void notify(Object target, Object arg1, Object arg2) {
                if (NetworkManager.INSTANCE.isConnectionAllowed()) {
                    if (networkUpdatePending) {
                        networkUpdatePending = false;
                        updateWidgets();
                    }
                }
            }
        });
    }

    /**
     * Counts all widget instances and saves the number to preferences
     */
    final void refreshWidgetCount() {
        // Both widget provider classes are counted together; the total is what decides whether any
        // widget exists.
        Class[] classes = new Class[] { FlipboardWidgetSmall.class, FlipboardWidgetMedium.class };

        int count = 0;
        for (Class cls : classes) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, cls);
            int[] ids = widgetManager.getAppWidgetIds(widgetComponent);
            count += ids.length;
        }
        saveWidgetCount(count);
    }

    private void saveWidgetCount(int count) {
        // Negative counts are clamped to 0, and preferences are written only when the value
        // changes; 0 removes the key rather than storing 0.
        count = (count < 0) ? 0 : count;
        if (widgetCount != count) {
            log.debug("widget count=%d", count);
            widgetCount = count;
            if (count == 0) {
                prefs.edit().remove("widget_count").apply();
            } else {
                prefs.edit().putInt("widget_count", count).apply();
            }
        }
    }

    /**
     * Determines whether this user is allowed to use widgets or not
     */
    static boolean isWidgetEnabled() {
        return FlipboardManager.instance.getUser().canUseWidgets();
    }

    /**
     * Updates all widgets. Goes through each instance of every widget class and sends a message
     * to it to update, it does not create a new instance.
     *
     * @return the number of widgets which were updated
     */
    public final int updateWidgets() {
        // Each widget id gets its own broadcast carrying a one-element id array, so each provider
        // instance is updated individually. The total is also saved as the widget count.
        Class[] classes = new Class[] { FlipboardWidgetSmall.class, FlipboardWidgetMedium.class };

        int count = 0;
        for (Class cls : classes) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, cls);
            int[] ids = widgetManager.getAppWidgetIds(widgetComponent);
            for (final int id : ids) {
                log.debug("update widget %s, %d", cls.getName(), id);
                Intent updateWidget = new Intent(context, cls);
                updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
                updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(updateWidget);
                count++;
            }
        }
        saveWidgetCount(count);
        return count;
    }

    /**
     * Marks the section as used before handing it out; synchronized together with selectItems so a
     * caller does not read during a reselection.
     */
    public final synchronized Section getSection() {
        if (section != null) {
            section.touch();
        }
        return section;
    }

    /**
     * Flattens nested groups depth-first, keeping source order, so only leaf items reach the
     * widget.
     */
    private static void collectItems(List<FeedItem> itemList, List<FeedItem> groupItems) {
        for (FeedItem item : groupItems) {
            if (item.isGroup()) {
                collectItems(itemList, item.getItems());
            } else {
                itemList.add(item);
            }
        }
    }

    public final boolean hasWidgetItems() {
        return !widgetItems.isEmpty();
    }

    public final synchronized void selectItems(Section section) {
        widgetItems.clear();
        widgetItemPositions.clear();

        // Take up to [ConfigSetting.maxNumberWidgetItems] valid items from the top items in this section
        final int NUMBER_ITEMS_TO_SHOW = ConfigManager.getConfigSetting().maxNumberWidgetItems;

        // The scan stops at the configured maximum. For example, with a maximum of 5 and 20
        // flattened items, the first 5 items that are both displayable and valid are kept and the
        // rest are not examined. With a maximum of 1 or less, the first valid item ends the scan.
        boolean foundEnough = false;
        List<FeedItem> allSectionItems = new ArrayList<>();
        collectItems(allSectionItems, section.items);
        for (int i = 0, n = allSectionItems.size(); i < n && !foundEnough; i++) {
            FeedItem item = allSectionItems.get(i);
            if (ItemUtil.isDisplayable(item)) {
                WidgetItem wi = new WidgetItem(item);
                if (wi.isValid()) {
                    widgetItems.add(wi);
                    if (widgetItems.size() >= NUMBER_ITEMS_TO_SHOW) {
                        foundEnough = true;
                    }
                }
            }
        }

        // The kept items are shuffled, so the widgets show them in random order rather than
        // section order.
        Collections.shuffle(widgetItems);
    }

    /**
     * Pairs a feed item with the image URLs the widget needs, resolved once at construction.
     */
    static class WidgetItem {
        final FeedItem item;
        final FeedItem referrer;
        final String imageUrl;
        final String authorImageUrl;
        /**
         * Counts how many of the two URLs are set (0 to 2); load() writes it to the log.
         */
        int loadCount;

        WidgetItem(FeedItem feedItem) {
            this.item = feedItem;
            // Only the first referring item is kept; it serves as a fallback source for the author
            // image.
            this.referrer = (feedItem.getReferredByItems() != null && !feedItem.getReferredByItems().isEmpty()) ? feedItem.getReferredByItems().get(0) : null;

            String url = feedItem.getImageUrl();
            if (url != null) {
                loadCount += 1;
                imageUrl = url;
            } else {
                imageUrl = null;
            }

            // The item's own author image is used only when it also has an author display name;
            // otherwise the referrer's image is tried.
            if (feedItem.getAuthorDisplayName() != null && feedItem.getAuthorImage() != null) {
                loadCount += 1;
                authorImageUrl = feedItem.getAuthorImage().getSmallestUrl();
            } else if (referrer != null && referrer.getAuthorImage() != null) {
                loadCount += 1;
                authorImageUrl = referrer.getAuthorImage().getSmallestUrl();
            } else {
                authorImageUrl = null;
            }
        }

        /**
         * Indicates whether this item fulfils the criteria needed for the widget: is not NSFW, is not hidden for the
         * user and has a large enough image (or is an album whose first item has one)
         */
        final boolean isValid() {
            // An item passes only if it is not NSFW, has an available image and is not hidden for
            // the user.
            boolean validImage = item.getNsfw() == 0 && item.getAvailableImage() != null;
            if (validImage) {
                if (FlipboardManager.instance.getUser().isItemHidden(item)) {
                    validImage = false;
                } else {
                    boolean validAlbum = item.isAlbum() && item.getItems() != null && !item.getItems().isEmpty() && item.getItems().get(0).getAvailableImage() != null
                            && item.getItems().get(0).getAvailableImage().getOriginal_width() > 200 && imageUrl != null;
                    // The width must be strictly above 200, so an image 200 wide fails and one 201
                    // wide passes. An album can also pass through its first child's width, but
                    // both paths still require imageUrl to be set.
                    validImage = (item.getAvailableImage().getOriginal_width() > 200 && imageUrl != null && item.getNsfw() == 0) || validAlbum;
                }
            }

            return validImage;
        }

        /**
         * Loads our image and author pics. Emits this item once the images have loaded, or anyway on an error or
         * after [timeout] millis
         *
         * @return an observable emitting a reference to us
         */
        synchronized final Observable<WidgetItem> load() {
            // 60 seconds; after this the combined load gives up and emits the item anyway.
            final long timeout = 60000;
            log.debug("load %s, count=%d, timeout=%,d", item.getId(), loadCount, timeout);
            List images = new ArrayList<>(2);
            if (imageUrl != null) {
                DisplayMetrics dm = FlipboardApplication.instance.getResources().getDisplayMetrics();
                final int desiredImageWidth = dm.widthPixels;
                final int desiredImageHeight = dm.heightPixels;
                // The main image is fetched at the full screen size, while the author image is
                // fetched at a fixed 64x64.
                Observable imageBmp = Load.with(FlipboardApplication.instance).load(imageUrl).asBitmap().fetch(desiredImageWidth,
                        desiredImageHeight);
                images.add(imageBmp);
            }
            if (authorImageUrl != null) {
                Observable authorBmp = Load.with(FlipboardApplication.instance).load(authorImageUrl).asBitmap().fetch(64, 64);
                images.add(authorBmp);
            }
            // With no URLs, the item is emitted at once. Otherwise zip waits for one bitmap from
            // each fetch, and the timeout and onErrorReturn turn any failure into emitting this
            // item, so subscribers never see an error.
            return images.isEmpty() ? Observable.just(this) :
                    Observable.zip(images, new FuncN<WidgetItem>() {
                        @Override
                        public WidgetItem call(Object... args) {
                            return WidgetItem.this;
                        }
                    }).timeout(timeout, TimeUnit.MILLISECONDS).onErrorReturn(new Func1<Throwable, WidgetItem>() {
                        @Override
                        public WidgetItem call(Throwable throwable) {
                            return WidgetItem.this;
                        }
                    });

        }
    }

    /**
     * Fetches the current widget update interval in millis, a value <= 0 means don't update
     */
    public final long getUpdateInterval() {
        // Returns -1 when unset, which means no updates. A positive value below INTERVAL_HOUR is
        // read as seconds and returned as millis. For example, 900 becomes 900000 (15 min).
        long val = prefs.getInt("widget_updates", -1);
        // AlarmManager.INTERVAL_HOUR is 3,600,000 ms, so a stored 3,600,000 is used as
        // milliseconds unchanged, while 3,599 becomes 3,599,000.
        if (val > 0 && val < AlarmManager.INTERVAL_HOUR) {
            // values below an hour are taken as seconds; convert them to millis
            val *= 1000;
        }
        return val;
    }

    /**
     * Reschedules an alarm to refresh the widget(s)
     */
    public final void resetAlarm(long offsetMillis) {
        log.debug("resetAlarm at %,dms", offsetMillis);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, AlarmReceiver.class);
        intent.setAction("widget_alarm_update");

        // The same request code, intent and action always identify the same PendingIntent, so
        // cancel() below removes any alarm set by an earlier call before a new one is set.
        PendingIntent pending = PendingIntent.getBroadcast(this.context, 8276,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long updateInterval = getUpdateInterval();
        alarmManager.cancel(pending);
        // A non-positive interval leaves the alarm cancelled. Otherwise the first firing comes
        // after offsetMillis and later ones repeat at the full interval, on elapsed time that does
        // not wake the device.
        if (updateInterval > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + offsetMillis,
                    updateInterval, pending);
        }
    }

    public final void rescheduleAlarm() {
        // Uses the interval itself as the offset, so the next firing is one full interval from
        // now.
        resetAlarm(getUpdateInterval());
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("FlipboardWidgetManager.onReceive: %s", intent);
            FlipboardWidgetManager wm = FlipboardWidgetManager.getInstance();
            String action = intent.getAction();

            long widgetUpdateInterval = wm.getUpdateInterval();
            // After a process restart the count is unknown, so the widget instances are counted
            // here before checking whether any exist.
            if (wm.widgetCount == -1) {
                wm.refreshWidgetCount();
            }
            // With no widgets or no interval, the receiver returns without refreshing or touching
            // the alarm.
            boolean widgetsEnabled = wm.widgetCount > 0 && widgetUpdateInterval > 0;
            if (widgetsEnabled && !TextUtils.isEmpty(action)) {
                boolean didBootReset = false;
                // After a boot, only the time left in the interval is waited. For example, with a
                // 3,600,000 ms interval and the last alarm 1,000,000 ms ago, the alarm is re-armed
                // to fire in 2,600,000 ms and no refresh runs now. With no stored time, delta is
                // 0, so a full interval is waited.
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    long now = System.currentTimeMillis();
                    long lastUpdate = wm.prefs.getLong("pref_key_last_widget_alarm_update", now);
                    long delta = now - lastUpdate;
                    if (delta >= widgetUpdateInterval) {
                        didBootReset = true;
                    } else {
                        widgetUpdateInterval -= delta;
                    }
                }
                if (didBootReset || "widget_alarm_update".equals(action)) {
                    // The alarm time is stored before refreshing, so the boot check measures from
                    // this run even if the refresh is skipped.
                    wm.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();
                    // update cover stories
                    User user = FlipboardManager.instance.getUser();
                    long now = System.currentTimeMillis();
                    boolean didPerformRefresh = false;
                    // A refresh is skipped when the user refreshed within the interval, the
                    // network is not allowed, feed updates are frozen, or only on-demand requests
                    // are permitted.
                    if (now - user.lastRefreshTime < widgetUpdateInterval) {
                        User.log.info("not performing refresh cover stories: only %,d sec since last", (now -
                                user.lastRefreshTime) / 1000);
                    } else {
                        if (!NetworkManager.INSTANCE.isConnectionAllowed()) {
                            User.log.info("network not connected");
                        } else if (FlipboardManager.instance.isFeedUpdateFrozen()) {
                            // feed updates are frozen
                        } else if (NetworkManager.INSTANCE.isOnDemandOnly()) {
                            // only on-demand requests are allowed
                        } else {
                            didPerformRefresh = true;
                            user.startRefresh();
                        }
                    }
                    if (didPerformRefresh) {
                        Flap.UpdateRequest request = FlipboardManager.instance.createUpdateRequest(FlipboardManager.instance.getUser(), false);
                        if (request.addSection(FlipboardManager.instance.getUser().coverStoriesSection, null, null)) {
                            // Subscribes for the first FETCH_ENDED or EXCEPTION event, wrapped to
                            // allow a background request, before request.schedule() starts the
                            // fetch. It is only set up when the section was added to the request.
                            wm.section.itemEventBus.observe(Section.SectionItemMessage.FETCH_ENDED, Section.SectionItemMessage.EXCEPTION).first()
                                    .compose(NetworkManager.INSTANCE.allowBackgroundRequest("Widget updateFeed")).subscribe();
                            request.schedule();
                        }
                    }
                    log.debug("updating cover stories: %s", intent);
                }
                // Re-arms the alarm with either the full interval or the shortened boot remainder
                // as the first delay; the repeat interval is read from preferences again.
                wm.resetAlarm(widgetUpdateInterval);
            }
        }
    }

    /**
     * Records a widget tap usage event, storing the widget size as the type and the item position
     * as the method. Partner id and source URL are added only when an item is given.
     */
    public static void trackWidgetTap(Intent intent, String sectionId, String itemId, FeedItem item) {
        FlipboardManager.instance.setActivityName("widget");
        UsageEvent eventForTap = UsageEvent.create(UsageEvent.EventAction.tap,
                UsageEvent.EventCategory.widget);
        eventForTap.set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardWidget.extraWidgetSize));
        eventForTap.set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardWidget.extraWidgetItemPosition));
        eventForTap.set(UsageEvent.CommonEventData.section_id, sectionId);
        eventForTap.set(UsageEvent.CommonEventData.item_id, itemId);
        if (item != null) {
            eventForTap.set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID());
            eventForTap.set(UsageEvent.CommonEventData.url, item.getSourceURL());
        }
        eventForTap.submit();

        // Remove the tracking data from the intent
        intent.removeExtra("launch_from");
        intent.removeExtra(FlipboardWidget.extraWidgetSize);
        intent.removeExtra(FlipboardWidget.extraWidgetItemPosition);
        intent.removeExtra("extra_opened_from_widget");
    }

    /**
     * Opens the same "widget_state" file the singleton uses, so callers can read widget state
     * without creating the manager.
     */
    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }
}
