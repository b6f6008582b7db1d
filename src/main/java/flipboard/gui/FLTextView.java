package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.service.FlipboardManager;

/**
 * The app's text view: a TextView in the app's font that the layout names (styleable FLTextView).
 */
public class FLTextView extends TextView {
    public FLTextView(Context context) {
        // Made from code: no typeface is read, and the default font stays.
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        // Goes through the three-argument constructor, so the typeface is read.
        this(context, attrs, 0);
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLTextView);
        String fontName = a.getString(flipboard.app.R.styleable.FLTextView_typeface);
        // Given back once the name is read.
        a.recycle();
        // With no font named, or in the layout editor, the default font stays.
        if (fontName != null && !isInEditMode()) {
            setTypeface(FlipboardManager.getTypefaceByName(fontName));
        }
    }

    /** Sets the text size from a value in the given TypedValue unit. */
    public void applyTextSize(int unit, int value) {
        setTextSize(unit, value);
    }
}
