package flipboard.gui;

/**
 * What the app's text views (FLStaticTextView, FLEditText) share.
 */
public interface FLTextIntf {
    void setText(CharSequence text);

    CharSequence getText();

    void setTextColor(int color);

    /** The views' own setVisibility. */
    void setVisibility(int visibility);

    void setShadowLayer(float radius, float dx, float dy, int color);

    float getTextSize();

    /** Sets the text size from a value in the given TypedValue unit. */
    void applyTextSize(int unit, int value);

    /**
     * A view that doesn't override this ignores the call.
     */
    default void setTextSelectable(boolean selectable) {
    }
}
