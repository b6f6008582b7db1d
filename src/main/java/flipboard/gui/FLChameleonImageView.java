/*
 * Tints the drawable of an ImageView with a color filter that follows the view's pressed and
 * checked states. Colors come from XML attributes or the setters, and every path ends in
 * refreshColors, which builds a ColorStateList. drawableStateChanged then picks the entry for the
 * current state and applies it as a filter. Checkable support adds state_checked to the drawable
 * state, so setChecked and toggle recolor the view through refreshDrawableState. With singleState,
 * one filter of defaultColor is set once; without a default color no tint is applied at all.
 */
package flipboard.gui;

import flipboard.app.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import flipboard.toolbox.ColorFilterUtil;

/**
 * an ImageView that allows you to set a single color and then
 * automatically create colored states from that color.
 * Alternately explicit states may be set.
 */

public class FLChameleonImageView extends ImageView implements Checkable {

    public int defaultColor = 0xFF888888;
    private int pressedColor = 0xFF444444;
    /**
     * Takes defaultColor's initial value only; it does not follow later changes to defaultColor,
     * so readAttributes and the setters assign it themselves.
     */
    public int checkedColor = defaultColor;
    private int checkedPressedColor = pressedColor;
    private ColorStateList colorStateList;
    /**
     * The has* flags mark colors given explicitly. refreshColors derives any pressed color whose
     * flag is false and then sets that flag.
     */
    public boolean hasDefaultColor = false;
    public boolean hasPressedColor = false;
    public boolean hasCheckedPressedColor = false;
    private boolean singleState = false;

    private boolean checked = false;
    private static final int[] checkedState = new int[] { android.R.attr.state_checked };

    public FLChameleonImageView(Context context) {
        super(context);
        refreshColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        refreshColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        refreshColors();
    }

    /**
     * Only attributes that are present change a color. The checked color falls back to the default
     * color just read, so a layout that gives only defaultColor gets the same tint checked and
     * unchecked.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView);
            singleState = a.getBoolean(R.styleable.FLChameleonImageView_singleState, false);
            if (a.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = a.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor);
                hasDefaultColor = true;
            }
            if (a.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = a.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor);
                hasPressedColor = true;
            }
            checkedColor = a.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor);
            if (a.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = a.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor);
                hasCheckedPressedColor = true;
            }
            a.recycle();
        }
    }

    /**
     * Must run after any color change. Example: with only a default color given, both pressed
     * colors are derived through ColorFilterUtil.getPressedColor, one from defaultColor and one
     * from checkedColor.
     */
    public final void refreshColors() {
        if (!hasDefaultColor) {
            // reset all states to default if default state removed
            colorStateList = null;
            hasDefaultColor = false;
            hasPressedColor = false;
            hasCheckedPressedColor = false;
            clearColorFilter();
        } else {
            if (singleState) {
                setColorFilter(ColorFilterUtil.createColorFilter(defaultColor));
            } else {
                if (!hasPressedColor) {
                    pressedColor = ColorFilterUtil.getPressedColor(defaultColor);
                    hasPressedColor = true;
                }
                if (!hasCheckedPressedColor) {
                    checkedPressedColor = ColorFilterUtil.getPressedColor(checkedColor);
                    hasCheckedPressedColor = true;
                }

                // this order must match the order of the states (with any equivalent most precise to least precise)
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_checked, android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_checked },
                        new int[] { android.R.attr.state_pressed },
                        new int[] { }
                };
                int[] colors = new int[] {
                        checkedPressedColor,
                        checkedColor,
                        pressedColor,
                        defaultColor
                };

                // ColorStateList returns the first spec that the state matches. So a view that is
                // pressed but not checked skips the first two entries and gets pressedColor, and
                // the empty spec at the end catches every other state.
                colorStateList = new ColorStateList(states, colors);
                // Triggers drawableStateChanged, so the new list is applied now rather than on the
                // next state change.
                refreshDrawableState();
            }
        }
    }

    public void setDefaultColorResource(int color) {
        setDefaultColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Clears both pressed flags so that refreshColors derives fresh pressed shades from the new
     * color. The checked color is reset to this color too.
     */
    public void setDefaultColor(int color) {
        defaultColor = color;
        hasDefaultColor = true;
        checkedColor = color;
        hasPressedColor = false;
        hasCheckedPressedColor = false;
        refreshColors();
    }

    /**
     * The checked colors copy the normal and pressed ones, so checking the view makes no visible
     * change.
     */
    public final void setColors(int normalColor, int pressedColor) {
        defaultColor = normalColor;
        hasDefaultColor = true;
        this.checkedColor = normalColor;
        this.pressedColor = pressedColor;
        hasPressedColor = true;
        this.checkedPressedColor = pressedColor;
        hasCheckedPressedColor = true;
        refreshColors();
    }

    public final void setColors(int normalColor, int checkedColor, int pressedColor, int checkedPressedColor) {
        defaultColor = normalColor;
        hasDefaultColor = true;
        this.checkedColor = checkedColor;
        this.pressedColor = pressedColor;
        hasPressedColor = true;
        this.checkedPressedColor = checkedPressedColor;
        hasCheckedPressedColor = true;
        refreshColors();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // In single-state mode, or before any list is built, the filter left by refreshColors or
        // clearColorFilter stays as it is.
        if (!singleState && colorStateList != null) {
            int color = colorStateList.getColorForState(getDrawableState(), defaultColor);
            setColorFilter(ColorFilterUtil.createColorFilter(color));
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean b) {
        checked = b;
        // Rebuilds the drawable state, which runs onCreateDrawableState and then
        // drawableStateChanged to swap the tint.
        this.refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
