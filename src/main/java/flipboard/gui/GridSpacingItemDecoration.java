/*
 * Spreads a 2 dp gutter across the columns of a grid so that each cell gives up the same total
 * horizontal space, and adds that gutter above each row after the first.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.toolbox.AndroidUtil;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The default 3 is always overwritten; the public constructor passes 2, which must match the
     * layout manager's span count for the offsets to line up.
     */
    private int spanCount = 3;
    private int spacing;
    /**
     * The distance between the top of each row and the row above it (if it exists).
     */
    private int topSpacing;

    private GridSpacingItemDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        this.spacing = AndroidUtil.dpToPx(2.0f, context);
        topSpacing = spacing;
    }

    public GridSpacingItemDecoration(Context context) {
        this(context, 2);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The cast assumes the RecyclerView uses a GridLayoutManager.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

        if (layoutManager != null) {

            int spanIndex = layoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
            int spanSize = layoutManager.getSpanSizeLookup().getSpanSize(position);

            // With 2 spans and spacing 4 px, column 0 gets left 0 and right 4 - 1*4/2 = 2, column
            // 1 gets left 2 and right 0, and a full-width item gets 0 on both sides.
            outRect.left = spanIndex % spanCount * spacing / spanCount;
            int spanEnd = spanIndex + spanSize - 1;
            outRect.right = spacing - (spanEnd % spanCount + 1) * spacing / spanCount;

            // In the first row each item's span index is at least its position, so only later rows
            // get the top gap.
            if (position > spanIndex) {
                outRect.top = topSpacing;
            }
        }
    }
}
