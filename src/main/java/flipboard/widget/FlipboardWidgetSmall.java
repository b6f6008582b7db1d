/*
 * Gives the small widget its layouts: a loading view, an item view and an empty view, which
 * FlipboardWidget picks between and fills in. Because isMedium returns false, getWidgetSize
 * reports Small for this widget whatever space the home screen gives it.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * Small widget: always drawn with the small layouts.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    @Override
    final RemoteViews buildLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading_small);
    }

    @Override
    public final RemoteViews buildDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Each call builds a fresh view from the layout; FlipboardWidget then sets the item's
        // title, image and tap intent on it.
        return new RemoteViews(context.getPackageName(), R.layout.widget_default_small);
    }

    @Override
    final RemoteViews buildEmptyViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_empty_small);
    }

    @Override
    final boolean isMedium() {
        return false;
    }
}
