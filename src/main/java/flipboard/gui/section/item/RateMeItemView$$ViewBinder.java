/*
 * Binds the rate-me card's views and connects three of them to target methods through Butter
 * Knife's DebouncingOnClickListener, which ignores rapid repeat clicks. The unbinder keeps the
 * three clickable views so that unbind can detach their listeners.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class RateMeItemView$$ViewBinder<T extends RateMeItemView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    final RateMeItemView target = (RateMeItemView) targetObject;
    RateMeItemView$$ViewBinder.InnerUnbinder unbinder = new RateMeItemView$$ViewBinder.InnerUnbinder(target);
    // A single local is reused for every lookup in turn.
    View view2;
    view2 = (View) finder.findRequiredView(source, 2131886942, "field 'yesButton' and method 'rateMe'");
    target.yesButton = view2;
    // The view is also kept in the unbinder so that unbind can remove its listener.
    unbinder.yesButton = view2;
    // The anonymous listener captures the final target, so the view holds a reference to the card
    // until the listener is cleared.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.rateMe(view);
      }
    });
    view2 = (View) finder.findRequiredView(source, 2131886941, "field 'noButton' and method 'noThanks'");
    target.noButton = view2;
    unbinder.noButton = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.noThanks(view);
      }
    });
    // Stored as a plain View with no cast, so any view type under this id is accepted.
    view2 = (View) finder.findRequiredView(source, 2131886939, "field 'messageView'");
    target.messageView = view2;
    view2 = (View) finder.findRequiredView(source, 2131886943, "field 'afterTopTextView'");
    target.afterTopTextView = (TextView) finder.castView(view2, 2131886943, "field 'afterTopTextView'");
    view2 = (View) finder.findRequiredView(source, 2131886944, "field 'afterBottomTextView'");
    target.afterBottomTextView = (TextView) finder.castView(view2, 2131886944, "field 'afterBottomTextView'");
    view2 = (View) finder.findRequiredView(source, 2131886945, "field 'supportText' and method 'support'");
    // The target sees this view as supportText, while the unbinder holds the same view as
    // supportButton.
    target.supportText = (FLTextView) finder.castView(view2, 2131886945, "field 'supportText'");
    unbinder.supportButton = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.support(view);
      }
    });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends RateMeItemView> implements Unbinder {
    private T target;

    View yesButton;

    View noButton;

    View supportButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Setting each listener to null releases the captured target before the references
        // themselves are dropped.
        yesButton.setOnClickListener(null);
        yesButton = null;
        noButton.setOnClickListener(null);
        noButton = null;
        supportButton.setOnClickListener(null);
        supportButton = null;
        target = null;
    }
  }
}
