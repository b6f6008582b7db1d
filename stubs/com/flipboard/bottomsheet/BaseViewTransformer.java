// Stands in for the maker's bottom sheet library (com.flipboard.bottomsheet): a ViewTransformer
// that is told the sheet's translation and the layout it is in.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {
    public abstract void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view);

    @Override
    public final void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        transformView(translation, maxTranslation, parent, view);
    }
}
