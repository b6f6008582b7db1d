package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A chameleon image that is a toggle: a tap checks or unchecks it, and its colour follows.
 */
public class FLChameleonToggleButton extends FLChameleonImageView {
    public FLChameleonToggleButton(Context context) {
        super(context);
        init();
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap flips the checked state; a click listener set later replaces this one,
                // and taps then no longer toggle.
                toggle();
            }
        });
    }
}
