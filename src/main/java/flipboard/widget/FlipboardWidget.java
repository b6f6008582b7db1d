package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A home-screen widget showing the cover stories that FlipboardWidgetManager selected, one item
 * at a time: each update moves a widget on to the next item. A tap on the item is tracked and
 * opens it.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {
    public static final String extraWidgetSize = "extra_widget_size";
    public static final String extraWidgetItemPosition = "extra_widget_item_position";
    static final String ACTION_ITEM_TAP = "widget_item_tap";
    static final String EXTRA_ITEM_ID = "extra_item_id";

    abstract RemoteViews buildLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    abstract RemoteViews buildDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    abstract RemoteViews buildEmptyViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    abstract boolean isMedium();

    /**
     * Small widgets are always Small; a medium one goes by the minimum height (dp) the home screen
     * reports, and is Medium when none is reported.
     */
    final FLWidgetSize getWidgetSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        if (!isMedium()) {
            return FLWidgetSize.Small;
        }
        int minHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // For example, 250 dp and up gives Large, 180–249 MedLarge, 1–109 Small, and 110–179 or 0
        // (nothing reported) Medium.
        if (minHeight >= 250) {
            return FLWidgetSize.Large;
        } else if (minHeight >= 180) {
            return FLWidgetSize.MedLarge;
        } else if (minHeight > 0 && minHeight < 110) {
            return FLWidgetSize.Small;
        }
        return FLWidgetSize.Medium;
    }

    /**
     * With items, each widget shows the loading view until its next item's images are in, then
     * the item. Without items it shows the empty view once the section has items (none fit), and
     * the loading view while the cover stories are still being fetched.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FlipboardWidgetManager wm = FlipboardWidgetManager.getInstance();
        Section section = wm.getSection();
        for (int id : appWidgetIds) {
            // A disabled widget shows the empty view. So does a section that has items when none
            // of them became widget items.
            if (!FlipboardWidgetManager.isWidgetEnabled() || (!wm.hasWidgetItems() && section.hasItems())) {
                appWidgetManager.updateAppWidget(id, buildEmptyViews(context, appWidgetManager, id));
            } else {
                // The loading view comes first and is replaced once the next item's images are in;
                // without widget items it stays.
                appWidgetManager.updateAppWidget(id, buildLoadingViews(context, appWidgetManager, id));
                if (wm.hasWidgetItems()) {
                    showNextItem(context, appWidgetManager, wm, id);
                }
            }
        }
    }

    private void showNextItem(final Context context, final AppWidgetManager appWidgetManager, FlipboardWidgetManager wm, final int id) {
        final int position;
        final FlipboardWidgetManager.WidgetItem widgetItem;
        synchronized (wm) {
            // Positions wrap round: a widget never shown starts at 0 (-1 + 1), and with 3 items,
            // position 2 goes back to 0. This runs under wm's lock so the position and the list
            // are read together.
            position = (wm.widgetItemPositions.get(id, -1) + 1) % wm.widgetItems.size();
            wm.widgetItemPositions.put(id, position);
            widgetItem = wm.widgetItems.get(position);
        }
        widgetItem.load().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<FlipboardWidgetManager.WidgetItem>() {
            @Override
            public void call(FlipboardWidgetManager.WidgetItem wi) {
                RemoteViews rv = buildDefaultViews(context, appWidgetManager, id);
                rv.setTextViewText(R.id.widget_item_title, wi.item.getTitle());
                // Only an already cached image is used; without one, the layout's default image
                // stays.
                Bitmap image = Load.with(context).load(wi.imageUrl).cached();
                if (image != null) {
                    rv.setImageViewBitmap(R.id.widget_item_image, image);
                }
                // The position is sent as a string and the size by its name.
                Intent tap = new Intent(context, FlipboardWidget.this.getClass()).setAction(ACTION_ITEM_TAP)
                        .putExtra(extraWidgetSize, getWidgetSize(appWidgetManager, id).name())
                        .putExtra(extraWidgetItemPosition, String.valueOf(position))
                        .putExtra(EXTRA_ITEM_ID, wi.item.getId());
                // The request code is the widget id, so each widget has its own PendingIntent, and
                // FLAG_UPDATE_CURRENT replaces only that widget's extras.
                rv.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, id, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(id, rv);
            }
        });
    }

    /**
     * A tap on an item is tracked, then the item is opened.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast, widget updates included, goes to AppWidgetProvider.
        if (!ACTION_ITEM_TAP.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        FlipboardWidgetManager wm = FlipboardWidgetManager.getInstance();
        Section section = wm.getSection();
        String itemId = intent.getStringExtra(EXTRA_ITEM_ID);
        FeedItem item = null;
        synchronized (wm) {
            // If several items share the id, the last match wins.
            for (FlipboardWidgetManager.WidgetItem wi : wm.widgetItems) {
                if (wi.item.getId().equals(itemId)) {
                    item = wi.item;
                }
            }
        }
        // The tap is tracked even when the item is no longer in the list (item is null); only a
        // found item is opened.
        FlipboardWidgetManager.trackWidgetTap(intent, section.getSectionId(), itemId, item);
        if (item != null) {
            // NEW_TASK is needed because the activity is started from a receiver's context, which
            // has no task.
            context.startActivity(ActivityUtil.createDetailIntent(context, itemId, section.getSectionId(), true, false, "widget")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
