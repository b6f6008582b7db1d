package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an icon beside its text (the layout gives the icon as a compound drawable).
 */
public class IconButton extends Button {
    /**
     * The one-argument constructor is for creating the button in code.
     */
    public IconButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls the two-argument constructor.
     */
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
