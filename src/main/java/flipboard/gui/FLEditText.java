/*
 * Extends a MaterialEditText with a font taken from XML, an optional clear button shown as the
 * right compound drawable, validation over the attached validators and soft-keyboard handling on
 * focus. initView runs from every constructor. It sets the typeface, reads the clear-icon and
 * underline flags, installs an internal focus listener and a text watcher, and makes the view its
 * own touch listener. Typing shows or hides the clear icon through updateClearIcon. A touch on the
 * icon shows its pressed image on down and empties the text on any other action.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLEditText extends MaterialEditText implements View.OnTouchListener, FLTextIntf {

    private View.OnFocusChangeListener focusChangeListener;
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private boolean showClearIcon;
    private boolean focusKeyboardPending = false;
    /**
     * A gap between the text and the clear icon, converted from dp. onTouch also adds it to the
     * icon height to widen the vertical tap band.
     */
    final int touchPadding = AndroidUtil.dpToPx(11.0f, getContext());

    public FLEditText(Context context) {
        super(context, null);
        initView(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);

    }

    private void initView(Context context, AttributeSet attrs) {
        // In the layout editor none of this setup runs.
        if (!isInEditMode()) {
            AndroidUtil.configurePaint(getPaint());

            if (attrs != null) {
                // look for font attribute
                TypedArray a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLTextView);
                String fontName = a.getString(flipboard.app.R.styleable.FLTextView_typeface);
                if (fontName == null) {
                    fontName = "normal";

                    // respect if android textStyle attribute is set
                    final String androidTextStyleAttr = "http://schemas.android.com/apk/res/android";
                    String textStyle = attrs.getAttributeValue(androidTextStyleAttr, "textStyle");
                    // The android:textStyle value arrives as a flag string. 0x1 is bold and 0x3 is
                    // bold with italic, and both pick the bold font; italic alone stays normal.
                    if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                        fontName = "bold";
                    }
                }
                setTypeface(FlipboardManager.getTypefaceByName(fontName));
                a.recycle();

                a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLEditText);
                showClearIcon = a.getBoolean(flipboard.app.R.styleable.FLEditText_showClearIcon, false);
                boolean showUnderline = a.getBoolean(flipboard.app.R.styleable.FLEditText_showUnderline, false);
                a.recycle();

                // The underline is hidden unless the layout asks for it. Without attributes this
                // call is skipped and the library default stays.
                setHideUnderline(!showUnderline);
            }

            // Installed on super so that the override below, which only stores the caller's
            // listener, cannot replace it.
            super.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (hasWindowFocus()) {
                            AndroidUtil.showSoftKeyboard(v.getContext(), v, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            // don't try to show the keyboard without window focus;
                            // onWindowFocusChanged shows it once the window gets focus back
                            focusKeyboardPending = true;
                        }
                    }

                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChange(v, hasFocus);
                    }
                }
            });


            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateClearIcon();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            setOnTouchListener(this);
            updateClearIcon();

            setAccentTypeface(FlipboardManager.getAccentTypeface());
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
        // Does not register with the framework. The internal listener from initView calls this one
        // after its keyboard handling, so passing null only stops the forwarding.
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (focusKeyboardPending && hasWindowFocus) {
            AndroidUtil.showSoftKeyboard(getContext(), this, InputMethodManager.SHOW_IMPLICIT);
            focusKeyboardPending = false;
        }
    }

    /**
     * sets the text size from a value in the given unit
     * @param unit the unit to pass to {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}
     * @param value the value to pass to {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}
     */
    @Override
    public final void applyTextSize(int unit, int value) {
        // Example: COMPLEX_UNIT_DIP with value 16 on a display of density 2 gives 32. It is
        // applied as pixels so that no second conversion happens.
        float fValue =  TypedValue.applyDimension(unit, value, getContext().getResources().getDisplayMetrics());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fValue);
    }


    /**
     * Both drawables are loaded once and sized as a square of the normal icon's intrinsic height.
     * True picks the pressed image and false the normal one, and the other three compound
     * drawables are kept.
     */
    private void setClearIconVisible(boolean visible) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), flipboard.app.R.drawable.edit_text_clear, null);
            final int height = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, height, height);

            clearIconPressed = ResourcesCompat.getDrawable(getResources(), flipboard.app.R.drawable.edit_text_clear_pressed, null);
            clearIconPressed.setBounds(0, 0, height, height);
        }

        setCompoundDrawablePadding(touchPadding);
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                visible ? clearIconPressed : clearIcon,
                getCompoundDrawables()[3]);
    }

    final void updateClearIcon() {
        if (showClearIcon) {
            // Empty text removes the icon and any text shows the normal image. With the flag off,
            // the right drawable is never touched here.
            boolean hasText = !getText().toString().equals("");
            if (!hasText) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null,
                        getCompoundDrawables()[3]);
            } else {
                setClearIconVisible(false);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {

            // touch on the X
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())
                    && event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - touchPadding) / 2 &&
                    event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + touchPadding) / 2;
            // The hit area runs leftwards from the right padding edge by the icon width, inside a
            // vertical band centred on the view. Example: height 100, icon 40 and touchPadding 22
            // give a band from (100-62)/2 = 19 to (100+62)/2 = 81.
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setClearIconVisible(true);
                } else {
                    // Any non-down event inside the area, moves included, clears the text. The
                    // text watcher then removes the icon.
                    setText("");
                }
            }
        }

        // Returns false so the edit text still handles the event for the cursor and focus.
        return false;
    }

    /**
     * A null or empty validator list counts as valid. Otherwise each validator gets the text and
     * whether it is empty, and the first failure ends the loop with false.
     */
    public boolean isValid() {
        if (getValidators() == null || getValidators().isEmpty()) {
            return true;
        }

        boolean res = true;
        CharSequence text = getText();
        boolean isEmpty = text.length() == 0;
        for (METValidator validator : getValidators()) {
            if (!validator.isValid(text, isEmpty)) {
                res = false;
                break;
            }
        }

        return res;
    }
}
