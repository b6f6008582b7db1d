package flipboard.flip;

import android.view.View;

/**
 * A view that shows one page at a time.
 */
public interface ViewPagerInterface {
    int getWidth();

    int getHeight();

    /**
     * The view of the page shown now.
     */
    View getCurrentView();

    void setCurrentItem(int item, boolean smoothScroll);
}
