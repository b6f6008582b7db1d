// Stand-in for MaterialEditText's validator (com.rengwuxian.materialedittext.validation.METValidator):
// a rule for the field's text with the message shown when the text breaks it.
package com.rengwuxian.materialedittext.validation;

public abstract class METValidator {
    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Lacks the getErrorMessage and setErrorMessage that MaterialEditText's validator has.
     */
    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
