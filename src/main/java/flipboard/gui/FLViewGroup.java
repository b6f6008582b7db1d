package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of the app's hand-laid-out view groups: helpers that measure a child and place it
 * below a top edge or above a bottom edge. A gone child takes no room.
 */
public abstract class FLViewGroup extends ViewGroup {
    public FLViewGroup(Context context) {
        super(context);
    }

    public FLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Measures the child within the given specs by its own layout params (as measureChild does) unless it is gone. */
    public static void measureChildView(View child, int widthMeasureSpec, int heightMeasureSpec) {
        // A null or gone child isn't measured; the size getters give 0 for it.
        if (child != null && child.getVisibility() != GONE) {
            LayoutParams lp = child.getLayoutParams();
            // Margins and the parent's padding are not taken off the specs.
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width), getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        }
    }

    /** The child's measured height, or 0 when it is gone. */
    public static int getChildHeight(View child) {
        return child == null || child.getVisibility() == GONE ? 0 : child.getMeasuredHeight();
    }

    /** The child's measured width, or 0 when it is gone. */
    public static int measuredWidthOf(View child) {
        return child == null || child.getVisibility() == GONE ? 0 : child.getMeasuredWidth();
    }

    /** Places the child with its top at [top], between [left] and [right] by gravity; returns its height. */
    public static int layoutChildFromTop(View child, int top, int left, int right, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        int height = child.getMeasuredHeight();
        int x = childLeft(child, left, right, gravity);
        // Laid out at its measured size, even if that runs past left or right.
        child.layout(x, top, x + child.getMeasuredWidth(), top + height);
        return height;
    }

    /** Places the child with its bottom at [bottom], between [left] and [right] by gravity; returns its height. */
    public static int layoutChildFromBottom(View child, int bottom, int left, int right, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        int height = child.getMeasuredHeight();
        int x = childLeft(child, left, right, gravity);
        child.layout(x, bottom - height, x + child.getMeasuredWidth(), bottom);
        return height;
    }

    /** Places the child with its right at [right], between [top] and [bottom] by vertical gravity; returns its width. */
    public static int layoutFromRight(View child, int right, int top, int bottom, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        int width = child.getMeasuredWidth();
        // Returns the width, so a caller can step leftward with right -= layoutFromRight(...).
        layoutChild(child, right - width, top, bottom, gravity);
        return width;
    }

    /** Children take margins (measureChildWithMargins reads them). */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Margins are copied when present; otherwise only width and height are.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Plain LayoutParams fail this check, so addView converts them to margin params.
        return p instanceof MarginLayoutParams;
    }

    /** Places the child with its left at [x], between [y] and [bottom] by vertical gravity. */
    public static void layoutChild(View child, int x, int y, int bottom, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return;
        }
        int height = child.getMeasuredHeight();
        int top;
        // No vertical gravity, or TOP, places the child at y.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // For example, y 0, bottom 100 and height 40 give top 30; a taller child starts
                // above y.
                top = y + (bottom - y - height) / 2;
                break;
            case Gravity.BOTTOM:
                top = bottom - height;
                break;
            default:
                top = y;
        }
        child.layout(x, top, x + child.getMeasuredWidth(), top + height);
    }

    private static int childLeft(View child, int left, int right, int gravity) {
        // START and END resolve by the child's layout direction: START is LEFT in LTR and RIGHT in
        // RTL.
        int absolute = Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection());
        switch (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // For example, left 0, right 300 and width 100 give x 100.
                return left + (right - left - child.getMeasuredWidth()) / 2;
            case Gravity.RIGHT:
                return right - child.getMeasuredWidth();
            default:
                return left;
        }
    }
}
