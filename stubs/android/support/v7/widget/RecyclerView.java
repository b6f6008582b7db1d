// Stands in for the support library's RecyclerView (android.support.v7.widget.RecyclerView) with its
// Adapter, ViewHolder and LayoutManager: a list that creates and binds a view holder for each
// position that shows, lays the rows out one after another (top to bottom, or left to right for a
// horizontal LinearLayoutManager), keeps bound rows until the adapter reports them changed, and
// scrolls to a position. A GridLayoutManager packs the rows' cells into lines of its span count, each
// cell inset by the item decorations' offsets; item touch listeners (an ItemTouchHelper) see the
// touches first.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    /** The bound holders by adapter position. */
    private SparseArray<ViewHolder> attached = new SparseArray<>();
    /** Unused holders by view type. */
    private final SparseArray<List<ViewHolder>> pool = new SparseArray<>();
    private int firstPosition;
    /** Every holder made, by its row view. */
    private final Map<View, ViewHolder> holders = new IdentityHashMap<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    /** Where each shown cell of a grid goes, by adapter position (within the padding). */
    private final SparseArray<Rect> cells = new SparseArray<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter == adapter) return;
        if (this.adapter != null) this.adapter.recyclerViews.remove(this);
        recycleAll();
        pool.clear();
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerViews.add(this);
        firstPosition = 0;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Ignored here, unlike RecyclerView, which uses it to skip relayouts of its own size on item
     * changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Shows the row at [position] first. */
    public void scrollToPosition(int position) {
        firstPosition = Math.max(0, position);
        requestLayout();
    }

    public void smoothScrollToPosition(int position) {
        // This jumps at once here, where RecyclerView scrolls there with an animation.
        scrollToPosition(position);
    }

    /** The holder bound at [position], if that row shows. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return attached.get(position);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = holders.get(child);
        return holder == null ? NO_POSITION : holder.mPosition;
    }

    /** The holder of [child], a row view of this list. */
    public ViewHolder getChildViewHolder(View child) {
        return holders.get(child);
    }

    /** The shown row view under the point (x, y) of this list, or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) return child;
        }
        return null;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    private OnItemTouchListener touchTarget;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) touchTarget = null;
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                touchTarget = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchTarget != null) {
            touchTarget.onTouchEvent(this, e);
            return true;
        }
        return super.onTouchEvent(e);
    }

    private boolean horizontal() {
        return layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getOrientation() == HORIZONTAL;
    }

    private int lastWidthSpec;
    private int lastHeightSpec;

    /** After an adapter change, the rows are bound and placed again within the list's bounds, before the next layout pass. */
    private final Runnable updateRows = new Runnable() {
        @Override
        public void run() {
            if (isLaidOut() && isLayoutRequested()) {
                measure(lastWidthSpec, lastHeightSpec);
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        }
    };

    private void rowsChanged() {
        requestLayout();
        removeCallbacks(updateRows);
        post(updateRows);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        lastWidthSpec = widthSpec;
        lastHeightSpec = heightSpec;
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        boolean horizontal = horizontal();
        int mainSpec = horizontal ? widthSpec : heightSpec;
        int limit = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(mainSpec);
        int used = layoutManager instanceof GridLayoutManager
                ? fillGrid((GridLayoutManager) layoutManager, width - getPaddingLeft() - getPaddingRight(), limit)
                : fill(horizontal, horizontal ? height : width, limit);
        if (MeasureSpec.getMode(mainSpec) != MeasureSpec.EXACTLY) {
            if (horizontal) width = Math.min(used, limit); else height = Math.min(used, limit);
        }
        if (horizontal && MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) height = crossSize(false);
        if (!horizontal && MeasureSpec.getMode(widthSpec) != MeasureSpec.EXACTLY && MeasureSpec.getMode(widthSpec) != MeasureSpec.AT_MOST) width = crossSize(true);
        setMeasuredDimension(width, height);
    }

    private int crossSize(boolean widths) {
        int size = 0;
        for (int i = 0; i < attached.size(); i++) {
            View v = attached.valueAt(i).itemView;
            size = Math.max(size, widths ? v.getMeasuredWidth() : v.getMeasuredHeight());
        }
        return size;
    }

    /** Binds the rows from firstPosition that fit in [limit], lets the others go; returns the length used. */
    private int fill(boolean horizontal, int crossSize, int limit) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (firstPosition >= count) firstPosition = Math.max(0, count - 1);
        int used = 0;
        int position = firstPosition;
        SparseArray<ViewHolder> shown = new SparseArray<>();
        while (position < count && used < limit) {
            ViewHolder holder = holderAt(position);
            shown.put(position, holder);
            View v = holder.itemView;
            LayoutParams lp = v.getLayoutParams();
            if (horizontal) {
                v.measure(childSpec(lp.width, Integer.MAX_VALUE, false), childSpec(lp.height, crossSize, true));
                used += v.getMeasuredWidth();
            } else {
                v.measure(childSpec(lp.width, crossSize, true), childSpec(lp.height, Integer.MAX_VALUE, false));
                used += v.getMeasuredHeight();
            }
            position++;
        }
        recycleAll();
        attached = shown;
        return used;
    }

    /** The holder shown at [position]: the one bound there, or a new or pooled one bound now. */
    private ViewHolder holderAt(int position) {
        ViewHolder holder = attached.get(position);
        if (holder != null) {
            attached.remove(position);
        } else {
            holder = obtain(adapter.getItemViewType(position));
            holder.mPosition = position;
            adapter.onBindViewHolder(holder, position);
            addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams() != null
                    ? holder.itemView.getLayoutParams() : generateDefaultLayoutParams(), true);
            adapter.onViewAttachedToWindow(holder);
        }
        holder.mPosition = position;
        return holder;
    }

    /** Binds the grid's lines from firstPosition that fit in [limit]; returns the height used. */
    private int fillGrid(GridLayoutManager grid, int width, int limit) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (firstPosition >= count) firstPosition = Math.max(0, count - 1);
        int spanCount = grid.getSpanCount();
        int used = 0;
        int lineHeight = 0;
        int span = 0;
        int position = firstPosition;
        SparseArray<ViewHolder> shown = new SparseArray<>();
        cells.clear();
        while (position < count) {
            int size = Math.min(spanCount, grid.getSpanSizeLookup().getSpanSize(position));
            if (span + size > spanCount) {
                used += lineHeight;
                lineHeight = 0;
                span = 0;
                if (used >= limit) break;
            }
            ViewHolder holder = holderAt(position);
            shown.put(position, holder);
            View v = holder.itemView;
            Rect insets = new Rect();
            for (ItemDecoration decoration : decorations) {
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, v, this, new State());
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            int left = width * span / spanCount;
            int right = width * (span + size) / spanCount;
            v.measure(MeasureSpec.makeMeasureSpec(Math.max(0, right - left - insets.left - insets.right), MeasureSpec.EXACTLY),
                    childSpec(v.getLayoutParams().height, Integer.MAX_VALUE, false));
            cells.put(position, new Rect(left + insets.left, used + insets.top,
                    left + insets.left + v.getMeasuredWidth(), used + insets.top + v.getMeasuredHeight()));
            lineHeight = Math.max(lineHeight, insets.top + v.getMeasuredHeight() + insets.bottom);
            span += size;
            position++;
        }
        used += lineHeight;
        recycleAll();
        attached = shown;
        return used;
    }

    private static int childSpec(int param, int size, boolean bounded) {
        if (param >= 0) return MeasureSpec.makeMeasureSpec(param, MeasureSpec.EXACTLY);
        if (!bounded) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        return MeasureSpec.makeMeasureSpec(size, param == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager instanceof GridLayoutManager) {
            for (int i = 0; i < attached.size(); i++) {
                Rect cell = cells.get(attached.keyAt(i));
                if (cell != null) {
                    attached.valueAt(i).itemView.layout(getPaddingLeft() + cell.left, getPaddingTop() + cell.top,
                            getPaddingLeft() + cell.right, getPaddingTop() + cell.bottom);
                }
            }
            return;
        }
        boolean horizontal = horizontal();
        int offset = horizontal ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < attached.size(); i++) {
            View v = attached.valueAt(i).itemView;
            if (horizontal) {
                v.layout(offset, getPaddingTop(), offset + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
                offset += v.getMeasuredWidth();
            } else {
                v.layout(getPaddingLeft(), offset, getPaddingLeft() + v.getMeasuredWidth(), offset + v.getMeasuredHeight());
                offset += v.getMeasuredHeight();
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return horizontal() ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private ViewHolder obtain(int type) {
        List<ViewHolder> free = pool.get(type);
        if (free != null && !free.isEmpty()) return free.remove(free.size() - 1);
        ViewHolder holder = adapter.onCreateViewHolder(this, type);
        holder.itemViewType = type;
        holders.put(holder.itemView, holder);
        return holder;
    }

    private void recycle(ViewHolder holder) {
        removeViewInLayout(holder.itemView);
        holder.mPosition = NO_POSITION;
        List<ViewHolder> free = pool.get(holder.itemViewType);
        if (free == null) pool.put(holder.itemViewType, free = new ArrayList<>());
        free.add(holder);
    }

    private void recycleAll() {
        for (int i = 0; i < attached.size(); i++) recycle(attached.valueAt(i));
        attached.clear();
    }

    // Adapter changes: the bound rows move with their positions; changed and new rows are bound
    // on the next layout.
    void onChanged() {
        recycleAll();
        rowsChanged();
    }

    void onRangeChanged(int start, int count) {
        for (int p = start; p < start + count; p++) {
            ViewHolder holder = attached.get(p);
            if (holder != null) {
                attached.remove(p);
                recycle(holder);
            }
        }
        rowsChanged();
    }

    void onRangeInserted(int start, int count) {
        shift(start, count);
        rowsChanged();
    }

    void onRangeRemoved(int start, int count) {
        onRangeChanged(start, count);
        shift(start + count, -count);
        rowsChanged();
    }

    void onItemMoved(int from, int to) {
        ViewHolder moved = attached.get(from);
        attached.remove(from);
        if (from < to) shiftRange(from + 1, to, -1); else shiftRange(to, from - 1, 1);
        if (moved != null) {
            moved.mPosition = to;
            attached.put(to, moved);
        }
        rowsChanged();
    }

    /** Moves the bound rows at positions first..last by [by]. */
    private void shiftRange(int first, int last, int by) {
        SparseArray<ViewHolder> moved = new SparseArray<>();
        for (int i = 0; i < attached.size(); i++) {
            int p = attached.keyAt(i);
            ViewHolder holder = attached.valueAt(i);
            int to = p >= first && p <= last ? p + by : p;
            holder.mPosition = to;
            moved.put(to, holder);
        }
        attached = moved;
    }

    private void shift(int from, int by) {
        SparseArray<ViewHolder> moved = new SparseArray<>();
        for (int i = 0; i < attached.size(); i++) {
            int p = attached.keyAt(i);
            ViewHolder holder = attached.valueAt(i);
            int to = p >= from ? p + by : p;
            holder.mPosition = to;
            moved.put(to, holder);
        }
        attached = moved;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** The row of [holder] has just been shown. */
        public void onViewAttachedToWindow(VH holder) {
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        /**
         * Ignored here, unlike RecyclerView, which keeps it and throws if it changes while
         * observers are registered.
         */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(recyclerViews)) rv.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int start, int count) {
            for (RecyclerView rv : new ArrayList<>(recyclerViews)) rv.onRangeChanged(start, count);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int start, int count) {
            for (RecyclerView rv : new ArrayList<>(recyclerViews)) rv.onRangeInserted(start, count);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            for (RecyclerView rv : new ArrayList<>(recyclerViews)) rv.onRangeRemoved(start, count);
        }

        /** The row at [from] is now at [to]; its holder moves with it. */
        public final void notifyItemMoved(int from, int to) {
            for (RecyclerView rv : new ArrayList<>(recyclerViews)) rv.onItemMoved(from, to);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }

        /**
         * This is the same as the layout position here. In RecyclerView the two differ while
         * adapter changes wait for the next layout.
         */
        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        /** The holder's position (the older name of getLayoutPosition). */
        public final int getPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {
    }

    /** The list's state, as layouts and decorations are given it; nothing is read from it here. */
    public static class State {
    }

    /** Insets around each row (cell) of the list. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Sees the list's touches before its rows; one that intercepts gets the rest of the gesture. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        /**
         * This stub never calls this, unlike RecyclerView, which calls it when a child asks the
         * list not to intercept.
         */
        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
