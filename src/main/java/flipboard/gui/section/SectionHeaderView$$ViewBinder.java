package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

/**
 * Binds the section header's bottom line by resource id; findRequiredView fails when the layout
 * lacks it.
 */
public class SectionHeaderView$$ViewBinder<T extends SectionHeaderView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    final SectionHeaderView view = (SectionHeaderView) target;
    view.bottomLineView = (View) finder.findRequiredView(source, R.id.bottom_line, "field 'bottomLineView'");
    return Unbinder.EMPTY;
  }
}
