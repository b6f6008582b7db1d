// Stand-in for MaterialEditText (com.rengwuxian.materialedittext.MaterialEditText): an EditText
// that can hide its underline and keeps the validators that check its text. It draws no floating
// label or helper text, so it has nothing to set the accent typeface on.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

public class MaterialEditText extends EditText {
    private final List<METValidator> validators = new ArrayList<>();

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Hides the underline by taking away the field's background, which draws it. */
    public void setHideUnderline(boolean hideUnderline) {
        // False does not bring the underline back here, unlike the library.
        if (hideUnderline) {
            setBackground(null);
        }
    }

    public void setAccentTypeface(Typeface accentTypeface) {
    }

    public MaterialEditText addValidator(METValidator validator) {
        validators.add(validator);
        return this;
    }

    public List<METValidator> getValidators() {
        return validators;
    }
}
