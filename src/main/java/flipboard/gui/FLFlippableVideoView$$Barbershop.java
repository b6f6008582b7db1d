/*
 * Records each target passed to style in lastStyledTargets, and hasStyled answers from that record
 * whether a view has already gone through style.
 */
package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

/**
 * Copies the FLFlippableVideoView styleable attributes (autoPlay, looping, muted, cropToFit) into
 * the target's fields. An absent attribute leaves the field's default (false).
 */
public class FLFlippableVideoView$$Barbershop<T extends FLFlippableVideoView> implements Barber.IBarbershop<T> {

protected WeakHashSet lastStyledTargets = new WeakHashSet();

@Override
public void style(T target, AttributeSet set, int[] attributeSet, int defStyleAttr, int defStyleRes) {
// Recorded before the null check, so a view made without XML attributes still counts as styled.
lastStyledTargets.add(target);
if (set != null) {
// Values resolve from the XML set first, then from defStyleAttr and defStyleRes; the array is
// recycled once all four flags are read.
TypedArray a = target.getContext().obtainStyledAttributes(set, attributeSet, defStyleAttr, defStyleRes);
target.autoPlay = a.getBoolean(flipboard.app.R.styleable.FLFlippableVideoView_autoPlay, target.autoPlay);
target.looping = a.getBoolean(flipboard.app.R.styleable.FLFlippableVideoView_looping, target.looping);
target.muted = a.getBoolean(flipboard.app.R.styleable.FLFlippableVideoView_muted, target.muted);
target.cropToFit = a.getBoolean(flipboard.app.R.styleable.FLFlippableVideoView_cropToFit, target.cropToFit);
a.recycle();
}
}

protected boolean hasStyled(T view) {
return lastStyledTargets.contains(view);
}

}
