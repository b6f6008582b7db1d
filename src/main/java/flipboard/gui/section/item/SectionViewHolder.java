package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The view of one item on a section page: it shows the item it was bound to.
 */
public interface SectionViewHolder {
    FeedItem getItem();

    View getView();

    /** Shows [item] of [section]. */
    void bindItem(Section section, FeedItem item);

    /** Sets the listener of the child (action) view [id]; a view with no such children ignores it. */
    default void setChildClickListener(int id, View.OnClickListener clickListener) {
    }

    default View findChildViewById(int viewId) {
        // Searches the whole tree under getView(), the view itself included.
        return getView().findViewById(viewId);
    }

    default boolean isChildVisibleAt(int childIndex) {
        // By default every child counts as visible.
        return true;
    }

    default boolean isChildCollapsed() {
        return false;
    }

    /** Tells the view that a header of [headerHeight] lies over its top; returns whether it shows one of its own. */
    default boolean shouldShowHeader(int headerHeight) {
        // By default the view shows no header of its own.
        return false;
    }
}
