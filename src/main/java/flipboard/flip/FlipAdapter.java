package flipboard.flip;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the pages of a {@link FlipView}: each page is an object whose view the adapter adds to the
 * container.
 */
public abstract class FlipAdapter {
    /** getItemPosition: the page stays where it is. */
    public static final int POSITION_UNCHANGED = -1;
    /** getItemPosition: the page is gone. */
    public static final int POSITION_NONE = -2;

    /**
     * Observers registered here hear notifyDataSetChanged; FlipView registers one when it is given
     * the adapter.
     */
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Called for every page FlipView drops: out of range, too far from the current page, or gone
     * after a data change.
     */
    public abstract void destroyItem(ViewGroup container, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * By default every page keeps its position, so a data change moves or drops no page unless
     * this is overridden.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
