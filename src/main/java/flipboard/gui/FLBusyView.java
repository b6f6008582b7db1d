/*
 * Adds no behaviour to ProgressBar; both constructors only pass their arguments up.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's spinner, shown while something loads.
 */
public class FLBusyView extends ProgressBar {
    public FLBusyView(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this constructor.
     */
    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
