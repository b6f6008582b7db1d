// Stands in for the support library's GridLayoutManager (android.support.v7.widget): tells its
// RecyclerView to pack the rows into lines of spanCount cells, each row taking the spans that its
// SpanSizeLookup gives.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;
    private SpanSizeLookup spanSizeLookup = new DefaultSpanSizeLookup();

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // spanCount is not checked here, unlike GridLayoutManager, which throws when it is below
        // 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    /** How many spans each row takes. */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);

        /** The span where the row at [position] starts, the rows before it packed into lines of [spanCount]. */
        public int getSpanIndex(int position, int spanCount) {
            int span = 0;
            for (int i = 0; i < position; i++) {
                // Sizes over spanCount are capped here, where GridLayoutManager throws for such a
                // row at layout.
                int size = Math.min(spanCount, getSpanSize(i));
                span += size;
                if (span == spanCount) {
                    span = 0;
                } else if (span > spanCount) {
                    span = size;
                }
            }
            int size = Math.min(spanCount, getSpanSize(position));
            return span + size > spanCount ? 0 : span;
        }
    }

    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }
}
