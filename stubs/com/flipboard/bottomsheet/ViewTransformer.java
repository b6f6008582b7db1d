// Stands in for the maker's bottom sheet library (com.flipboard.bottomsheet): what moves a view
// along with the sheet as it is pulled up.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
