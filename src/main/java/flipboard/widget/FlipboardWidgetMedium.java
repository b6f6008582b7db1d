package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

import java.util.Locale;

/**
 * Medium widget whose layout varies with the size reported for each widget id.
 */
public class FlipboardWidgetMedium extends FlipboardWidget {

    /**
     * Builds the remote view for when the widget is in a loading state
     *
     * @param context          the Context to use for resources
     * @param appWidgetManager the manager used to read the widget's size
     * @param appWidgetId      the ID of the widget being built
     * @return the RemoteViews to use for the widget
     */
    @Override
    final RemoteViews buildLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv;
        FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        if (widgetSize == FLWidgetSize.Large) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
        } else if (widgetSize == FLWidgetSize.Small) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_loading_small);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_loading_medium);
        }

        return rv;
    }

    @Override
    public final RemoteViews buildDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv;
        FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        int layoutId;
        if (widgetSize == FLWidgetSize.Small) {
            layoutId = R.layout.widget_default_small;
        } else {
            layoutId = R.layout.widget_default;
        }
        rv = new RemoteViews(context.getPackageName(), layoutId);

        return rv;
    }

    /**
     * Builds the remote view for when there is nothing to show
     *
     * @param context          the Context to use for resources
     * @param appWidgetManager the manager used to read the widget's size
     * @param appWidgetId      the ID of the widget being built
     * @return the RemoteViews to use for the widget
     */
    @Override
    final RemoteViews buildEmptyViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv;
        FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        // Large and MedLarge share the fuller empty layout with an instruction text. The extra
        // icon is set only when the default locale's country is the US.
        if (widgetSize == FLWidgetSize.Large || widgetSize == FLWidgetSize.MedLarge) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_empty_large);
            rv.setTextViewText(R.id.loading_instruction, context.getString(R.string.widget_empty_instruction));
            if ("us".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                rv.setImageViewResource(R.id.eat_icon, R.drawable.widget_empty_icon_us);
            }
        } else if (widgetSize == FLWidgetSize.Small) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_empty_small);
        } else {
            // Medium
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_empty_medium);
        }

        return rv;
    }

    @Override
    final boolean isMedium() {
        return true;
    }
}
