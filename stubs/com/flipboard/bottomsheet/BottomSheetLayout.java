// Stands in for the maker's bottom sheet library (com.flipboard.bottomsheet.BottomSheetLayout): a
// layer over a screen's content that shows one sheet view along its bottom, peeking at the set
// translation (the height of the sheet that shows), over a dimmed screen; a tap on the dimmed part
// dismisses the sheet. Its ViewTransformer hears the sheet's top edge.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View sheetView;
    private ViewTransformer viewTransformer;
    private float peekSheetTranslation;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void showWithSheetView(View view) {
        showWithSheetView(view, null);
    }

    public void showWithSheetView(View view, ViewTransformer transformer) {
        dismissSheet();
        sheetView = view;
        viewTransformer = transformer;
        setBackgroundColor(0x80000000);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        // Unlike the library, which slides the sheet up to the peek translation, this stub makes
        // the peek translation the sheet's height and never animates.
        int height = peekSheetTranslation > 0 ? (int) peekSheetTranslation : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        if (viewTransformer != null) {
            float top = getHeight() - peekSheetTranslation;
            viewTransformer.transformView(top, getHeight(), peekSheetTranslation, this, view);
        }
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
            viewTransformer = null;
            setBackground(null);
            setOnClickListener(null);
            setClickable(false);
        }
    }
}
