/*
 * Lets the user browse to a page in an embedded web view and post its URL, with a caption, to one
 * of their magazines. onCreate binds the views, picks the magazine from the remoteId extra, sets
 * zoom and wide-viewport options, and links a progress bar and the URL field to page loading.
 * Pressing Enter in the URL field calls loadToAddressInUrlBar, which turns the text into a URL or
 * a search, loads it, reveals the caption area and enables the post button. onPostClick then sends
 * the web view's current URL and the caption.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity {

    FLEditText urlEditText;
    FLToolbar toolbar;
    FLWebView webView;
    ProgressBar progressBar;
    FLTextView postButton;
    LinearLayout captionLayout;
    FLEditText captionText;
    ImageView avatar;
    TriangleView triangle;
    Magazine magazine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        String magazineId = getIntent().getStringExtra("remoteId");
        // The target magazine is chosen once here, from the remoteId extra, and used by every
        // post.
        magazine = FlipboardManager.instance.getUser().getMagazine(magazineId);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);

        // The bar follows the load progress; at 100 it is hidden and the web view is shown.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // After each page finishes, the field shows the view's actual URL, so redirects and
        // followed links replace the typed text.
        webView.setWebViewClient(new FLWebViewClient(this, null) {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                urlEditText.setText(view.getUrl());
            }

        });
        urlEditText.setHintTextColor(Color.BLACK);

        triangle.setColor(ContextCompat.getColor(this, R.color.gray_light));

        // The disk cache is evicted so that a changed profile image is fetched again; when no
        // account is stored under that key, the avatar keeps its layout image.
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        if (account != null) {
            Load.with(this).evictDiskCache().load(account.userInfo.getProfileImage()).placeholder(R.drawable.avatar_default).into(avatar);
        }

        urlEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed even for an empty field, so it never reaches the default key
                // handling, and the page loads on the key's down only; any other key passes through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = urlEditText.getText().toString();
                    if (url.length() != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        loadToAddressInUrlBar(webView, url);
                        AndroidUtil.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Posts the web view's current URL rather than the text in the field, together with the
     * caption text.
     */
    public void onPostClick(View view) {
        String comment = captionText.getText().toString();

        FlipboardUtil.postToMagazine(this, magazine, webView.getUrl(), comment);
    }

    /**
     * Makes the layout visible but fully transparent, then fades it in over 300 ms after a 100 ms
     * delay, using a hardware layer during the fade.
     */
    final void showCaptionLayout() {
        captionLayout.setAlpha(0f);
        captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(captionLayout).alpha(1f).setStartDelay(100L).setDuration(300L).setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    // Loads the typed text as a URL, or as a web search if it is not a URL.
    private void loadToAddressInUrlBar(final WebView webView, String url) {
        // The whole text must match the URL pattern, not just part of it. A bare host name gets
        // the http scheme, and text such as "red shoes" becomes an https search with the text as
        // the encoded q parameter.
        Matcher matcher = Patterns.WEB_URL.matcher(url);
        if (matcher.find() && matcher.group().equals(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
        } else {
            HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host("www.google.com");
            builder.addPathSegment("search");
            url = builder.addQueryParameter("q", url).build().toString();
        }

        // The progress bar shown here is hidden again by the chrome client at 100. The post button
        // stays enabled and restyled from then on.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
        urlEditText.setText(url);
        showCaptionLayout();
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.widget_rounded_corner_red);
        postButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }


    @Override
    public final String getPageName() {
        return "flip_compose_web_view";
    }

}
