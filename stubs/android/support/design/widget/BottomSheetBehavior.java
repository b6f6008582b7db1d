// Stand-in for the design library's BottomSheetBehavior (android.support.design.widget.BottomSheetBehavior):
// the open state of a bottom sheet view, kept with the view so that from(view) finds it again.
package android.support.design.widget;

import android.view.View;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private int state = STATE_COLLAPSED;

    public static BottomSheetBehavior from(View view) {
        Object behavior = view.getTag(android.support.design.R.id.design_bottom_sheet);
        // Creates one here; the library throws IllegalArgumentException.
        if (!(behavior instanceof BottomSheetBehavior)) {
            behavior = new BottomSheetBehavior();
            view.setTag(android.support.design.R.id.design_bottom_sheet, behavior);
        }
        return (BottomSheetBehavior) behavior;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
