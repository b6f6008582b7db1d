/*
 * Looks up the four child views of a PostItemViewNarrow by resource id through a Butter Knife
 * Finder and stores them in its package-private fields. It then returns an unbinder for the caller
 * to keep.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionSmall;

public class PostItemViewNarrow$$ViewBinder<T extends PostItemViewNarrow> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    PostItemViewNarrow target = (PostItemViewNarrow) targetObject;
    PostItemViewNarrow$$ViewBinder.InnerUnbinder unbinder = new PostItemViewNarrow$$ViewBinder.InnerUnbinder(target);
    // Each lookup carries a field description that Butter Knife puts into the exception it throws
    // when the id is missing from the source or the view has the wrong type.
    target.titleView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886936, "field 'title'"), 2131886936, "field 'title'");
    target.excerptView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886937, "field 'excerpt'"), 2131886937, "field 'excerpt'");
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886935, "field 'image'"), 2131886935, "field 'image'");
    target.attributionView = (AttributionSmall) finder.castView((View) finder.findRequiredView(source, 2131886938, "field 'smallAttribution'"), 2131886938, "field 'smallAttribution'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PostItemViewNarrow> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Only the unbinder's own reference is dropped; the target's view fields keep their
        // values, and no listeners were set that would need clearing.
        target = null;
    }
  }
}
