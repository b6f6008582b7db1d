package flipboard.gui.actionbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * The app's toolbar.
 */
public class FLToolbar extends Toolbar {
    public FLToolbar(Context context) {
        super(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ProgressBar loadingIndicator;

    /** A spinner at the toolbar's end, hidden until the caller shows it. */
    public ProgressBar getLoadingIndicator() {
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressBar(getContext());
            loadingIndicator.setVisibility(GONE);
            addView(loadingIndicator, new LayoutParams(Gravity.END));
        }
        return loadingIndicator;
    }
}
