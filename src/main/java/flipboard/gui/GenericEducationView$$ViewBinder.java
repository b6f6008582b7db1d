/*
 * Fills GenericEducationView's five view fields from the education layout held by the source and
 * returns an unbinder that keeps the target. Each lookup is required, so binding fails with the
 * field's name when an id is absent or the view's type does not match.
 */
package flipboard.gui;

import flipboard.app.R;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class GenericEducationView$$ViewBinder<T extends GenericEducationView> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        Unbinder unbinder = new InnerUnbinder(target);
        target.titleTextView = finder.castView(finder.findRequiredView(source, R.id.education_tv_title, "field 'titleTextView'"), R.id.education_tv_title, "field 'titleTextView'");
        target.bodyTextView = finder.castView(finder.findRequiredView(source, R.id.education_tv_body, "field 'bodyTextView'"), R.id.education_tv_body, "field 'bodyTextView'");
        target.backgroundImageView = finder.castView(finder.findRequiredView(source, R.id.education_iv_background, "field 'backgroundImageView'"), R.id.education_iv_background, "field 'backgroundImageView'");
        // buttonView and backgroundImageView must resolve here because the view's constructor sets
        // click listeners on both right after binding.
        target.buttonView = finder.castView(finder.findRequiredView(source, R.id.button, "field 'buttonView'"), R.id.button, "field 'buttonView'");
        target.headerIconView = finder.castView(finder.findRequiredView(source, R.id.education_iv_header, "field 'headerIconView'"), R.id.education_iv_header, "field 'headerIconView'");
        return unbinder;
    }

    /**
     * This keeps the target only, until unbind.
     */
    protected static class InnerUnbinder<T extends GenericEducationView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Dropping the reference does not reset the target's view fields.
            target = null;
        }
    }
}
