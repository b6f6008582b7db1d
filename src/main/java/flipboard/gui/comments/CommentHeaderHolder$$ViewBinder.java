package flipboard.gui.comments;

import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Fills CommentHeaderHolder's view fields and label strings from the inflated row.
 */
public class CommentHeaderHolder$$ViewBinder<T extends CommentHeaderHolder> implements ViewBinder {
@Override
public final Unbinder bind(final Finder finder, final Object target, Object source) {
CommentHeaderHolder holder = (CommentHeaderHolder) target;
InnerUnbinder unbinder = new InnerUnbinder<>(holder);
View view;
// findRequiredView fails if an id is absent, so the row must contain all five views. castView
// yields each field's declared type.
view = finder.findRequiredView(source, 2131886496, "field 'avatarView'");
holder.avatarView = finder.castView(view, 2131886496, "field 'avatarView'");
view = finder.findRequiredView(source, 2131886497, "field 'badgeView'");
holder.badgeView = finder.castView(view, 2131886497, "field 'badgeView'");
view = finder.findRequiredView(source, 2131886498, "field 'title'");
holder.titleView = finder.castView(view, 2131886498, "field 'title'");
view = finder.findRequiredView(source, 2131886499, "field 'caption'");
holder.captionView = finder.castView(view, 2131886499, "field 'caption'");
view = finder.findRequiredView(source, 2131886500, "field 'socialStats'");
holder.socialStatsView = finder.castView(view, 2131886500, "field 'socialStats'");
// Strings come from the source's context resources. separator goes between segments of the stats
// line.
Resources resources = finder.getContext(source).getResources();
holder.separator = resources.getString(2131428348);
holder.unlikeText = resources.getString(2131427873);
holder.likeText = resources.getString(2131427879);
holder.shareText = resources.getString(2131428167);
return unbinder;
}

/**
 * Holds a reference to the bound holder and nothing else.
 */
protected static class InnerUnbinder<T extends CommentHeaderHolder> implements Unbinder {
  private T target;
  protected InnerUnbinder(T target) {
    this.target = target;
  }

  @Override
  public void unbind() {
    target = null;
  }
}

}
