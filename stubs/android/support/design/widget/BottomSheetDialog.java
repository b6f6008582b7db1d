// Stand-in for the design library's BottomSheetDialog (android.support.design.widget.BottomSheetDialog):
// a dialog across the bottom of the window whose content sits in the sheet view
// (R.id.design_bottom_sheet); a tap outside the sheet cancels it when the dialog allows that.
package android.support.design.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class BottomSheetDialog extends Dialog {
    public BottomSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Only this overload wraps; layout ids skip the sheet, unlike the library.
     */
    @Override
    public void setContentView(View view) {
        FrameLayout sheet = new FrameLayout(getContext());
        sheet.setId(android.support.design.R.id.design_bottom_sheet);
        sheet.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setContentView(sheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }
}
