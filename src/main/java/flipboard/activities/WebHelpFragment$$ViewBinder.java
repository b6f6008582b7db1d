/*
 * Binds the toolbar and web view of a WebHelpFragment from its view tree. bind finds each view by
 * id as a required view, casts it to its field's type and stores it in the fragment. It then
 * returns an unbinder that only holds the fragment.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class WebHelpFragment$$ViewBinder<T extends WebHelpFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        WebHelpFragment webHelpFragment = (WebHelpFragment) target;
        InnerUnbinder inner_unbinder = new InnerUnbinder<>(webHelpFragment);

        webHelpFragment.toolbar = (FLToolbar) finder.castView(finder.findRequiredView(source, R.id.toolbar,
                "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        webHelpFragment.webView = (FLWebView) finder.castView((View) finder.findRequiredView(source, R.id.webView,
                "field 'webView'"), R.id.webView, "field 'webView'");
        return inner_unbinder;
    }

    /**
     * unbind only drops this holder's reference; the fragment's toolbar and webView fields keep
     * their views.
     */
    protected static class InnerUnbinder<T extends WebHelpFragment> implements Unbinder {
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
