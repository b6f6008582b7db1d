/*
 * Wires up AboutActivity's views once its layout is set. bind looks up five text views by id and
 * stores them in the activity's package-visible fields, then puts a debouncing click listener on
 * the logo that calls onClickFlipboardLogo. The returned InnerUnbinder keeps the logo view so that
 * unbind can remove that listener.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class AboutActivity$$ViewBinder<T extends AboutActivity> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    final AboutActivity activity = (AboutActivity) target;
    InnerUnbinder<AboutActivity> unbinder = new InnerUnbinder<>(activity);
    // findRequiredView throws with the given description, naming the field or method, when the id
    // is not in the layout; castView then checks the view type.
    activity.flipboardVersion = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.version, "field 'flipboardVersion'"), R.id.version, "field 'flipboardVersion'");
    activity.flipboardCopyright = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.copyright, "field 'flipboardCopyright'"), R.id.copyright, "field 'flipboardCopyright'");
    activity.buildDate = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.builddate, "field 'buildDate'"), R.id.builddate, "field 'buildDate'");
    activity.udid = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.udid, "field 'udid'"), R.id.udid, "field 'udid'");
    activity.userId = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.userid, "field 'userId'"), R.id.userid, "field 'userId'");
    unbinder.view = (View) finder.findRequiredView(source, R.id.flipboard_logo, "method 'onClickFlipboardLogo'");
    // The debouncing listener swallows rapid repeat clicks, so a quick double tap calls
    // onClickFlipboardLogo once.
    unbinder.view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View view) {
        activity.onClickFlipboardLogo();
      }
    });
    return unbinder;
  }

  /**
   * It holds the target and the logo view until unbind, which takes the logo's click listener away.
   */
  protected static class InnerUnbinder<T extends AboutActivity> implements Unbinder {
    private T target;

    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Must run after bind, since view is used without a null check; clearing both references
        // drops the hold on the logo view and the activity.
        view.setOnClickListener(null);
        view = null;
        target = null;
    }

  }
}
