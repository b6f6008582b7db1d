/*
 * Stacks every child full size at the same place and shows one adapter page at a time, switching
 * pages at once rather than animating. populate keeps the pages for currentItem plus or minus
 * offscreenPageLimit in a SparseArray keyed by position, destroys the others through the adapter
 * and makes only the current page visible; setAdapter, setOffscreenPageLimit, adapter changes and
 * flipTo all end in populate. Touches are taken from the children once a move passes the touch
 * slop, and onTouchEvent decides on release between flipping, over-flipping at an edge and going
 * back to idle.
 */
package flipboard.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its adapter's pages one at a time and flips page by page: a drag along the orientation
 * past a third of the view flips to the next or previous page. A drag past the first or last page
 * over-flips: the over-flip view shows and its listener hears how far, as a fraction of the view.
 */
public class FlipView extends ViewGroup implements ViewPagerInterface {
    public enum Orientation { HORIZONTAL, VERTICAL }

    public enum FlipState { IDLE, DRAGGING }

    public interface OnPageChangeListener {
        void onPageChanged(int page, boolean fromSwipe);
    }

    public interface OnFlipStateChangeListener {
        void onFlipStateChanged(FlipState state);
    }

    /** How far a flip from one page to another has gone, 0 to 1. */
    public interface OnFlipProgressChangeListener {
        void onProgressChange(float progress, int fromPosition, int toPosition);
    }

    /** A flip's progress with the page it started from and its direction: 0 forward, 1 backward. */
    public interface FlipProgressListener {
        void onProgress(float progress, int position, int direction);
    }

    private final List<OnFlipProgressChangeListener> flipProgressListeners = new ArrayList<>();
    private FlipProgressListener flipProgressListener;

    /** Set to keep the touches from the parent while a page past the first shows. */
    private boolean blockParentTouchesAfterFirstPage;

    public void addOnFlipProgressChangeListener(OnFlipProgressChangeListener listener) {
        flipProgressListeners.add(listener);
    }

    public void removeOnFlipProgressChangeListener(OnFlipProgressChangeListener listener) {
        flipProgressListeners.remove(listener);
    }

    public void setOnFlipProgressChangeListener(FlipProgressListener listener) {
        flipProgressListener = listener;
    }

    public boolean getBlockParentTouchesAfterFirstPage() {
        return blockParentTouchesAfterFirstPage;
    }

    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    public interface OnOverFlipListener {
        void onOverFlip(float amount);

        void onOverFlipRelease(float amount);
    }

    private Orientation orientation = Orientation.VERTICAL;
    private int offscreenPageLimit = 1;
    private FlipAdapter adapter;
    private int currentItem;
    /** The pages made so far, by position. */
    private final SparseArray<Object> pages = new SparseArray<>();
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private final List<OnFlipStateChangeListener> flipStateListeners = new ArrayList<>();
    private View startOverFlipView;
    private OnOverFlipListener startOverFlipListener;
    private View endOverFlipView;
    private OnOverFlipListener endOverFlipListener;
    /**
     * The platform's minimum distance in pixels before a touch counts as a drag.
     */
    private final int touchSlop;
    /**
     * Coordinate along the orientation where the gesture went down; onTouchEvent measures its drag
     * from here.
     */
    private float downPosition;
    /**
     * Becomes true once a move passes touchSlop and false when the gesture ends;
     * onInterceptTouchEvent returns it, so taps stay with the children.
     */
    private boolean dragging;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
        // Takes effect at once: pages now out of range are destroyed and missing ones made.
        populate();
    }

    public FlipAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FlipAdapter adapter) {
        // The old adapter destroys its own pages and stops being observed, so its later changes do
        // not reach this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            for (int i = 0; i < pages.size(); i++) this.adapter.destroyItem(this, pages.valueAt(i));
            pages.clear();
        }
        this.adapter = adapter;
        // A new adapter always starts at page 0.
        currentItem = 0;
        // The adapter must be non-null, since it is used right away.
        adapter.registerDataSetObserver(dataSetObserver);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Passes fromSwipe false so page listeners can tell a set position from a swipe; flipTo
        // ignores positions out of range or already current.
        flipTo(item, false);
    }

    @Override
    public View getCurrentView() {
        // Null when the current page is not made yet or no child belongs to it.
        return viewOf(pages.get(currentItem));
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void addOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.add(listener);
    }

    public void removeOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.remove(listener);
    }

    /** Adds a page view that the adapter made without adding it (a section's cover). */
    public void addPageView(View view, boolean atFront) {
        if (atFront) addView(view, 0); else addView(view);
    }

    public void setStartOverFlipView(View view, OnOverFlipListener listener) {
        startOverFlipView = replaceOverFlipView(startOverFlipView, view);
        startOverFlipListener = listener;
    }

    public void setEndOverFlipView(View view, OnOverFlipListener listener) {
        endOverFlipView = replaceOverFlipView(endOverFlipView, view);
        endOverFlipListener = listener;
    }

    private View replaceOverFlipView(View old, View view) {
        // The old view is removed first so each edge has at most one over-flip child; the new one
        // starts GONE until an over-flip drag shows it.
        if (old != null) removeView(old);
        if (view != null) {
            view.setVisibility(GONE);
            addView(view);
        }
        return view;
    }

    private void flipTo(int item, boolean fromSwipe) {
        // A missing adapter, an out-of-range item or the current page reports nothing: with 5
        // pages, item 5 or -1 is ignored.
        if (adapter == null || item < 0 || item >= adapter.getCount() || item == currentItem) return;
        // A flip is made at once, so its progress is reported once, complete.
        int from = currentItem;
        // Listener lists are copied before notifying, so a listener may remove itself during its
        // callback.
        for (OnFlipProgressChangeListener l : new ArrayList<>(flipProgressListeners)) l.onProgressChange(1f, from, item);
        // Direction 0 for a higher position, 1 otherwise: from 2 to 3 gives 0, from 3 to 2 gives
        // 1.
        if (flipProgressListener != null) flipProgressListener.onProgress(1f, from, item > from ? 0 : 1);
        currentItem = item;
        // currentItem changes before populate, so pages are made around the new page, and before
        // page listeners run, so they read the new position.
        populate();
        for (OnPageChangeListener l : new ArrayList<>(pageChangeListeners)) l.onPageChanged(item, fromSwipe);
        // Ends in IDLE even when the flip came from setCurrentItem with no drag.
        setFlipState(FlipState.IDLE);
    }

    private void setFlipState(FlipState state) {
        // Entering DRAGGING also tells FlipUtil a flip started, whether the drag later flips,
        // over-flips or springs back.
        if (state == FlipState.DRAGGING) flipboard.app.flipping.FlipUtil.flipStarted();
        for (OnFlipStateChangeListener l : new ArrayList<>(flipStateListeners)) l.onFlipStateChanged(state);
    }

    private void dataSetChanged() {
        // Rebuilt in a new array, because a moved page's new position could clash with a key not
        // yet read in the old one.
        SparseArray<Object> kept = new SparseArray<>();
        for (int i = 0; i < pages.size(); i++) {
            Object page = pages.valueAt(i);
            int position = adapter.getItemPosition(page);
            if (position == FlipAdapter.POSITION_NONE) {
                adapter.destroyItem(this, page);
            } else {
                // POSITION_UNCHANGED keeps the old key; any other value moves the page to the
                // position returned.
                kept.put(position == FlipAdapter.POSITION_UNCHANGED ? pages.keyAt(i) : position, page);
            }
        }
        pages.clear();
        for (int i = 0; i < kept.size(); i++) pages.put(kept.keyAt(i), kept.valueAt(i));
        // Clamps the current page to the new count: with 3 pages left and currentItem 5 it becomes
        // 2; with none it becomes 0, as max(0, -1) is 0.
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
    }

    /** Makes the pages within offscreenPageLimit of the current one, drops the others, and shows only the current one. */
    private void populate() {
        if (adapter == null) return;
        int count = adapter.getCount();
        // Walks backwards so removeAt does not shift entries still to be visited.
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            // With currentItem 4 and a limit of 1, pages 3 to 5 stay and the rest are destroyed;
            // pages at or past the count go too.
            if (position >= count || Math.abs(position - currentItem) > offscreenPageLimit) {
                adapter.destroyItem(this, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        // With a limit of 1, currentItem 0 and 10 pages, positions 0 and 1 are made; an empty
        // adapter makes none.
        for (int position = Math.max(0, currentItem - offscreenPageLimit); position <= Math.min(count - 1, currentItem + offscreenPageLimit); position++) {
            if (pages.get(position) == null) pages.put(position, adapter.instantiateItem(this, position));
        }
        for (int i = 0; i < pages.size(); i++) {
            View view = viewOf(pages.valueAt(i));
            // Neighbours are kept as INVISIBLE children, so a flip only changes which view is
            // visible.
            if (view != null) view.setVisibility(pages.keyAt(i) == currentItem ? VISIBLE : INVISIBLE);
        }
    }

    private View viewOf(Object page) {
        if (page == null) return null;
        // Finds the page's view by asking the adapter about each child in turn.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, page)) return child;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given sizes whatever their mode and gives every child exactly that size, since
        // the pages lie on top of each other.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child fills the whole view from its top-left corner.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
    }

    private float position(MotionEvent event) {
        return orientation == Orientation.HORIZONTAL ? event.getX() : event.getY();
    }

    private int size() {
        return orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = position(event);
            dragging = false;
            // With this option on and a page after the first showing, the parent is asked from the
            // first touch to leave the gesture alone.
            if (blockParentTouchesAfterFirstPage && currentItem > 0 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(position(event) - downPosition) > touchSlop) {
            dragging = true;
            setFlipState(FlipState.DRAGGING);
        }
        // True takes the rest of the gesture from the children into onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Measured from the down position: a vertical drag from y 900 to y 300 gives -600.
        float delta = position(event) - downPosition;
        // Dragging towards the start (a negative delta) goes forward.
        boolean forward = delta < 0;
        // The drag as a fraction of the view's size: 600 px on a 1200 px view gives 0.5; a view of
        // size 0 gives 0.
        float amount = size() == 0 ? 0 : Math.abs(delta) / size();
        // A forward drag on the last page, or a backward one on the first, is an over-flip; with
        // no adapter every drag is.
        boolean atEdge = adapter == null || (forward ? currentItem >= adapter.getCount() - 1 : currentItem <= 0);
        View overFlipView = forward ? endOverFlipView : startOverFlipView;
        OnOverFlipListener overFlipListener = forward ? endOverFlipListener : startOverFlipListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = position(event);
                // True keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (atEdge && overFlipView != null) {
                    overFlipView.setVisibility(VISIBLE);
                    // Brought to the front because every page shares the same bounds and would
                    // cover it.
                    overFlipView.bringToFront();
                    if (overFlipListener != null) overFlipListener.onOverFlip(amount);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // An over-flip never changes page: the view hides and its listener hears the final
                // amount.
                if (atEdge) {
                    if (overFlipView != null) overFlipView.setVisibility(GONE);
                    if (overFlipListener != null) overFlipListener.onOverFlipRelease(amount);
                    setFlipState(FlipState.IDLE);
                } else if (amount > 1 / 3f) {
                    // A forward drag goes to the next position, a backward one to the previous;
                    // flipTo sets IDLE itself.
                    flipTo(forward ? currentItem + 1 : currentItem - 1, true);
                } else {
                    setFlipState(FlipState.IDLE);
                }
                return true;
            default:
                return true;
        }
    }
}
