/*
 * Fills FlipUIController's view fields from the flip_ui layout and resolves two colors through the
 * source's theme, then returns an unbinder that holds the target. Every view lookup is required,
 * so binding fails at once if an id is absent or the view has the wrong type, and the failure
 * names the field.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;

import butterknife.Unbinder;
import flipboard.app.R;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

public class FlipUIController$$ViewBinder<T extends FlipUIController> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        Unbinder unbinder = new InnerUnbinder(target);
        // The source must contain all five ids. In FlipUIController it is the rootView that was
        // just inflated.
        target.commentary = finder.castView(finder.findRequiredView(source, R.id.flip_into_caption, "field 'commentary'"), R.id.flip_into_caption, "field 'commentary'");
        target.twitterShareToggle = finder.castView(finder.findRequiredView(source, R.id.flip_share_twitter, "field 'twitterShareToggle'"), R.id.flip_share_twitter, "field 'twitterShareToggle'");
        target.facebookShareToggle = finder.castView(finder.findRequiredView(source, R.id.flip_share_facebook, "field 'facebookShareToggle'"), R.id.flip_share_facebook, "field 'facebookShareToggle'");
        target.magazineGridRecyclerView = finder.castView(finder.findRequiredView(source, R.id.magazine_grid_recycler_view, "field 'magazineGridRecyclerView'"), R.id.magazine_grid_recycler_view, "field 'magazineGridRecyclerView'");
        target.createMagazineFab = finder.castView(finder.findRequiredView(source, R.id.fab, "field 'createMagazineFab'"), R.id.fab, "field 'createMagazineFab'");
        // Colors come from the source's own context and theme, so themed color resources resolve
        // as they would for that context.
        Context context = finder.getContext(source);
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        // The constructor colors the share toggles from these two values. They are ready in time
        // because ButterKnife.bind runs before that loop.
        target.defaultColor = Utils.getColor(resources, theme, R.color.toc_color_default);
        target.selectedColor = Utils.getColor(resources, theme, R.color.brand_red);
        return unbinder;
    }

    /**
     * This keeps the target only, until unbind; the bound fields stay set.
     */
    protected static class InnerUnbinder<T extends FlipUIController> implements Unbinder {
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
