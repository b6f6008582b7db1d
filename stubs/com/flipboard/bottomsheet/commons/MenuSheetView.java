// Stand-in for the maker's bottomsheet-commons library (com.flipboard.bottomsheet.commons.MenuSheetView):
// a sheet that lists menu items; here the view that holds them.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Unlike the library's, it inflates no menu.
 */
public class MenuSheetView extends LinearLayout {
    public MenuSheetView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
