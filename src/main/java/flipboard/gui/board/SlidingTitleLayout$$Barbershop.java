/*
 * Fills SlidingTitleLayout's selected and unselected colors, item layout resource and margins from
 * a styled-attribute array, falling back to app resources for each color or margin attribute the
 * XML does not supply. Every target passed to style is remembered in a weak set so hasStyled can
 * report it without keeping views alive.
 */
package flipboard.gui.board;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import flipboard.app.R;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class SlidingTitleLayout$$Barbershop<T extends SlidingTitleLayout> implements Barber.IBarbershop<T> {

protected WeakHashSet lastStyledTargets = new WeakHashSet();

@Override
public void style(T target, AttributeSet set, int[] attributeSet, int defStyleAttr, int defStyleRes) {
// The target is recorded before the null check, so hasStyled returns true even when set was null
// and no field was assigned.
lastStyledTargets.add(target);
if (set != null) {
Resources resources = target.getContext().getResources();
TypedArray a = target.getContext().obtainStyledAttributes(set, attributeSet, defStyleAttr, defStyleRes);
if (a.hasValue(0)) {
target.selectedColor = a.getColor(0, -1);
} else {
target.selectedColor = resources.getColor(R.color.carousel_title_selected);
}
if (a.hasValue(1)) {
target.unselectedColor = a.getColor(1, -1);
} else {
target.unselectedColor = resources.getColor(R.color.style_guide_gray);
}
// The layout resource needs no hasValue branch because getResourceId already returns the given
// default when the attribute is absent.
target.itemLayoutResId = a.getResourceId(2, R.layout.carousel_title_item);
if (a.hasValue(3)) {
target.itemMargin = a.getDimensionPixelSize(3, -1);
} else {
target.itemMargin = resources.getDimensionPixelSize(R.dimen.carousel_title_item_margin);
}
if (a.hasValue(4)) {
target.edgeMargin = a.getDimensionPixelSize(4, -1);
} else {
target.edgeMargin = resources.getDimensionPixelSize(R.dimen.carousel_title_edge_margin);
}
a.recycle();
}
}

protected boolean hasStyled(T view) {
return lastStyledTargets.contains(view);
}

}
