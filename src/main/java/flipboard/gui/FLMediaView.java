package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's image view, which Load fills with network images.
 */
public class FLMediaView extends ImageView {
    public FLMediaView(Context context) {
        super(context);
    }

    /** Shows [drawable] in place of a loaded image. */
    public void setDrawable(android.graphics.drawable.Drawable drawable) {
        setImageDrawable(drawable);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows nothing, and lets an image still loading for the view go. */
    public void clear() {
        // Only the plain tag is cleared; tags set with setTag(int, Object) stay.
        setTag(null);
        setImageDrawable(null);
    }
}
