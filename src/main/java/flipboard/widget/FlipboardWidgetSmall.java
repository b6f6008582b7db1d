package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Small widget: always drawn with the small layouts.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    @Override
    final RemoteViews buildLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), 2130903093);
    }

    @Override
    public final RemoteViews buildDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), 2130903088);
    }

    @Override
    final RemoteViews buildEmptyViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), 2130903092);
    }

    @Override
    final boolean isMedium() {
        return false;
    }
}
