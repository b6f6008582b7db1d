/*
 * Binds CommentHeaderHolder's avatar, badge, title, caption and social-stats views by id from the
 * given source, then loads its separator, like, unlike and share strings from that source's
 * resources. The returned unbinder only drops its own reference to the holder.
 */
package flipboard.gui.comments;

import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class CommentHeaderHolder$$ViewBinder<T extends CommentHeaderHolder> implements ViewBinder {
@Override
public final Unbinder bind(final Finder finder, final Object target, Object source) {
CommentHeaderHolder holder = (CommentHeaderHolder) target;
InnerUnbinder unbinder = new InnerUnbinder<>(holder);
View view;
// Butter Knife's findRequiredView throws, naming the quoted field, when the id is absent; castView
// then converts the view to the field's type.
view = finder.findRequiredView(source, R.id.comment_header_avatar, "field 'avatarView'");
holder.avatarView = finder.castView(view, R.id.comment_header_avatar, "field 'avatarView'");
view = finder.findRequiredView(source, R.id.comment_header_badge, "field 'badgeView'");
holder.badgeView = finder.castView(view, R.id.comment_header_badge, "field 'badgeView'");
view = finder.findRequiredView(source, R.id.comment_header_title, "field 'title'");
holder.titleView = finder.castView(view, R.id.comment_header_title, "field 'title'");
view = finder.findRequiredView(source, R.id.comment_header_caption, "field 'caption'");
holder.captionView = finder.castView(view, R.id.comment_header_caption, "field 'caption'");
view = finder.findRequiredView(source, R.id.comment_header_social_stats, "field 'socialStats'");
holder.socialStatsView = finder.castView(view, R.id.comment_header_social_stats, "field 'socialStats'");
// Strings are read from the source's context, so they follow that context's locale and
// configuration.
Resources resources = finder.getContext(source).getResources();
holder.separator = resources.getString(R.string.comment_separator);
holder.unlikeText = resources.getString(R.string.unlike_button);
holder.likeText = resources.getString(R.string.like_button);
holder.shareText = resources.getString(R.string.share_button);
return unbinder;
}

protected static class InnerUnbinder<T extends CommentHeaderHolder> implements Unbinder {
  private T target;
  protected InnerUnbinder(T target) {
    this.target = target;
  }

  @Override
  public void unbind() {
    // Clearing the reference does not reset the holder's fields, which keep their views and
    // strings.
    target = null;
  }
}

}
