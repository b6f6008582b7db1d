/*
 * Adds nothing to Button; each constructor only hands its arguments to the superclass.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's text button.
 */
public class FLButton extends Button {
    public FLButton(Context context) {
        super(context);
    }

    /**
     * Used when inflated from XML.
     */
    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
