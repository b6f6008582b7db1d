/*
 * Looks up the seven child views of a SectionLinkItemView by resource id through a Butter Knife
 * Finder and assigns them to its public fields. Each lookup throws if its id is missing from the
 * source or the view has the wrong type. The returned unbinder holds only the target, because no
 * listeners are set here.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;

public class SectionLinkItemView$$ViewBinder<T extends SectionLinkItemView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    SectionLinkItemView target = (SectionLinkItemView) targetObject;
    SectionLinkItemView$$ViewBinder.InnerUnbinder unbinder = new SectionLinkItemView$$ViewBinder.InnerUnbinder(target);
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131887155, "field 'image'"), 2131887155, "field 'image'");
    target.nameView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887157, "field 'name'"), 2131887157, "field 'name'");
    target.authorView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887158, "field 'author'"), 2131887158, "field 'author'");
    target.descriptionView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887159, "field 'description'"), 2131887159, "field 'description'");
    target.followButton = (FollowButton) finder.castView((View) finder.findRequiredView(source, 2131886554, "field 'followButton'"), 2131886554, "field 'followButton'");
    target.itemActionBar = (ItemActionBar) finder.castView((View) finder.findRequiredView(source, 2131886363, "field 'itemActionBar'"), 2131886363, "field 'itemActionBar'");
    // The container bound here is the view whose top padding setTopPadding and setIsFullBleed
    // later change.
    target.contentContainer = (ViewGroup) finder.castView((View) finder.findRequiredView(source, 2131887156, "field 'contentContainer'"), 2131887156, "field 'contentContainer'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends SectionLinkItemView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Only the unbinder's reference is dropped; the target's fields stay assigned.
        target = null;
    }
  }
}
