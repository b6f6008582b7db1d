/*
 * Binds nine views of a WebViewActivity by id, each one required, and stores them in the
 * activity's fields. The post button also gets a click listener that forwards to onPostClick. The
 * returned unbinder keeps that button, so the listener can be detached later.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;

public class WebViewActivity$$ViewBinder<T extends WebViewActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        final WebViewActivity webViewActivity = (WebViewActivity) target;
        // Created before the lookups so that it can receive the post button view below.
        InnerUnbinder inner_unbinder = new InnerUnbinder<>(webViewActivity);

        webViewActivity.urlEditText = (FLEditText) finder.castView((View) finder
                .findRequiredView(source, R.id.urlText, "field 'urlText'"), R.id.urlText, "field 'urlText'");
        webViewActivity.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar,
                "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        webViewActivity.webView = (FLWebView) finder.castView((View) finder.findRequiredView(source, R.id.webView,
                "field 'webView'"), R.id.webView, "field 'webView'");
        webViewActivity.progressBar = (ProgressBar) finder.castView((View) finder.findRequiredView(source,
                R.id.webProgressBar, "field 'webProgressBar'"), R.id.webProgressBar, "field 'webProgressBar'");

        // The post view is looked up once and used for both the field and the listener; the
        // description names both, so an error for a missing view mentions each of them.
        View view = (View) finder.findRequiredView(source, R.id.post, "field 'postButton' and method 'onPostClick'");

        webViewActivity.postButton = (FLTextView) finder.castView(view, R.id.post, "field 'postButton'");
        inner_unbinder.postButtonView = view;

        // Forwards the click, with the clicked view, to the activity's onPostClick.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                webViewActivity.onPostClick(clicked);
            }
        });

        webViewActivity.captionLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source,
                R.id.caption_layout, "field 'captionLayout'"), R.id.caption_layout, "field 'captionLayout'");

        webViewActivity.captionText = (FLEditText) finder.castView((View) finder.findRequiredView(source,
                R.id.caption_text, "field 'captionText'"), R.id.caption_text, "field 'captionText'");
        webViewActivity.avatar = (ImageView) finder.castView((View) finder.findRequiredView(source,
                R.id.page_icon, "field 'avatar'"),
                R.id.page_icon, "field 'avatar'");
        webViewActivity.triangle = (TriangleView) finder.castView((View) finder.findRequiredView(source,
                R.id.triangle, "field 'triangle'"),
                R.id.triangle, "field 'triangle'");
        return inner_unbinder;
    }

    /**
     * unbind removes the post button's click listener, so the button no longer calls into the
     * activity, and clears both held references; the activity's fields keep their views.
     */
    protected static class InnerUnbinder<T extends WebViewActivity> implements Unbinder {
        private T target;
        View postButtonView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            postButtonView.setOnClickListener(null);
            postButtonView = null;
            target = null;
        }
    }
}
