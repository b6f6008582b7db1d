/*
 * Decides what an article web view does with each navigation and each resource request.
 * shouldOverrideUrlLoading sorts URLs by scheme and prefix: some stay with the web view, and
 * others go to FlipboardUrlHandler, the flipmag: and flipboard: handler methods, an email app,
 * VideoActivity or another installed app. shouldInterceptRequest first checks the request host
 * against AdBlockHelper when adBlockEnabled is set. When the device is offline, or the config
 * allows preloaded content or shared image data, it answers requests from cached or downloaded
 * bytes and counts each hit in ItemUtil's counters. The config flags are read once, in the
 * constructor.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.FLWebView;
import flipboard.io.AdBlockHelper;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.toolbox.AndroidUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public class FLWebViewClient extends WebViewClient {
    public static final Log log = Log.getLog("FLWebViewClient");

    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Used with matches() on the last path segment only, so the whole segment must fit:
     * "flipmag-3.js" matches, "app.js" does not.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");

    protected Context context;
    private boolean showToasts;
    private final FeedItem feedItem;
    private final boolean allowPreloadedContent;
    private final boolean allowSharingImageData;
    public boolean adBlockEnabled = false;

    /**
     * Reads the config flags once, so config changes made after construction do not affect an
     * existing client.
     */
    private FLWebViewClient(Context context, FeedItem item, byte dummy) {
        this.context = context;
        this.showToasts = true;
        this.feedItem = item;
        this.allowPreloadedContent = ConfigManager.getConfigSetting().AllowUsingPreloadedArticleContent;
        this.allowSharingImageData = ConfigManager.getConfigSetting().AllowSharingImageData;
        // Ad blocking is on in every web view where the config asks for it.
        this.adBlockEnabled = ConfigManager.getConfigSetting().getBlockAdsInWebViews();
    }

    public FLWebViewClient(Context context, FeedItem item) {
        this(context, item, (byte) 0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // Returning true stops the web view from loading local file URLs.
        if (url.startsWith("file://")) {
            handled = true;
        } else {
            Uri uri = Uri.parse(url);
            // A scheme outside supportedSchemes is always consumed; only one that is also in
            // externalSchemes is opened outside the app, and any other is dropped without loading.
            if (!FLWebView.supportedSchemes.contains(uri.getScheme())) {
                if (FLWebView.externalSchemes.contains(uri.getScheme())) {
                    AndroidUtil.openExternally(context, uri);
                }
                handled = true;
            } else if (FLWebView.flipboardUrlSchemes.contains(uri.getScheme()) && FLWebView.flipboardUrlHosts.contains(uri.getHost())
                    && FlipboardUrlHandler.handleUrl(context, uri, getFromParam(uri), null)) {
                // Reached only when scheme and host both match and handleUrl returns true; if
                // handleUrl returns false, the chain goes on to the prefix checks below.
                handled = true;
            } else if (url.startsWith("flipmag:")) {
                // substring(8) strips the 8-character "flipmag:" prefix, so "flipmag:foo" passes
                // "foo". The URL counts as handled whatever handleFlipmagUrl returns.
                AndroidUtil.runJavascript(view, "FLBridge.setReady(true);");
                try {
                    handleFlipmagUrl(url.substring(8), uri, view);
                } catch (UnsupportedEncodingException e) {
                    Log.mainLog.errorException(e);
                }
                handled = true;
            } else if (url.startsWith("flipboard:")) {
                AndroidUtil.runJavascript(view, "FLBridge.setReady(true);");
                try {
                    // substring(10) strips the 10-character "flipboard:" prefix; the parsed uri
                    // still holds the full URL and its query.
                    handleFlipboardUrl(url.substring(10), uri, view);
                } catch (UnsupportedEncodingException e) {
                    Log.mainLog.errorException(e);
                }
                handled = true;
            } else if (url.startsWith("mailto:")) {
                // ACTION_SENDTO with the mailto data lets only email apps answer; if none can, the
                // error toast is shown and the link is still consumed.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse(url));
                if (AndroidUtil.canHandleIntent(context, intent)) {
                    context.startActivity(intent);
                } else if (showToasts) {
                    FLToast.showError((FlipboardActivity) context, context.getString(R.string.no_email_client));
                }
                handled = true;
            } else if (videoUrlPattern.matcher(url).find()) {
                Uri videoUri = Uri.parse("flvideo://video?url=" + url);
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("uri", videoUri);
                if (feedItem != null) {
                    intent.putExtra("sid", feedItem.getSectionID());
                }
                context.startActivity(intent);
                handled = true;
            } else {
                // The last branch asks for an app intent for the URL, passing the YouTube package
                // name and the configured blacklist. The URL counts as handled only if
                // startActivity succeeds; otherwise the web view loads it itself.
                Intent intent = AndroidUtil.createAppIntent(context, url,
                        FlipboardManager.instance.appContext.getString(R.string.youtube_package_name), ConfigManager.getConfigSetting().WebViewAppIntentBlacklist);
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                        handled = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every sub-resource URL is reported to NetworkManager, as page starts are below.
        NetworkManager.logWebRequest(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        NetworkManager.logWebRequest(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On error, a blank page replaces the failed one, and the toast text depends on whether a
        // network connection is allowed.
        log.info("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (showToasts) {
            view.loadUrl("about:blank");
            if (!NetworkManager.isConnectionAllowed()) {
                FLToast.showError((FlipboardActivity) context, context.getResources().getString(R.string.load_web_page_no_network));
            } else {
              FLToast.showError((FlipboardActivity) context, context.getResources().getString(R.string.load_web_page_failed));
          }
        }
    }

    public boolean handleFlipmagUrl(String flipmagUrl, Uri uri, WebView view) throws UnsupportedEncodingException {
        // Override me
        return false;
    }

    public boolean handleFlipboardUrl(String flipboardUrl, Uri uri, WebView view) throws UnsupportedEncodingException {
        boolean handled;
        // The sign-out request logs the user out; any other flipboard: URL goes to
        // FlipboardUrlHandler with the full parsed uri.
        if ("request-app-sign-out".equals(flipboardUrl)) {
            FlipboardManager.instance.logOut((FlipboardActivity) context);
            handled = true;
        } else {
            handled = FlipboardUrlHandler.handleUrl(context, uri, getFromParam(uri), null);
        }
        return handled;
    }

    private static String getFromParam(Uri uri) {
        String from = null;
        if (uri != null) {
            from = uri.getQueryParameter("from");
        }
        if (TextUtils.isEmpty(from)) {
            from = "articleDetailView";
        }
        return from;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null response lets the web view fetch the URL itself; super also yields that default.
        WebResourceResponse response = null;

        HttpUrl httpUrl = null;
        try {
            // HttpUrl.parse returns null for URLs that are not http or https, such as data: URLs;
            // a null httpUrl skips ad blocking, image detection and the cache path.
            httpUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            FlipboardUtil.logError(t, null);
        }

        // Blocked hosts get a substitute response and never reach the network or the cache path.
        if (adBlockEnabled && httpUrl != null && AdBlockHelper.shouldBlock(httpUrl.host())) {
            response = AdBlockHelper.createBlockedResponse();
        } else {

            boolean offlineMode = !NetworkManager.getCanMakeRequests();
            // Image sharing applies only when the path ends in an image extension, as checked by
            // isImageUrl.
            boolean imageDataActive = allowSharingImageData && (httpUrl != null && isImageUrl(httpUrl));

            final boolean flipboardCachedPage = offlineMode
                    || allowPreloadedContent
                    || imageDataActive;

            if (flipboardCachedPage) {
                try {
                    if (httpUrl != null) {
                        // remember the latest flipmag script url, or reuse it when offline
                        final List<String> pathSegments = httpUrl.pathSegments();
                        if ((pathSegments != null && !pathSegments.isEmpty())) {
                            String lastSegment = pathSegments.get(pathSegments.size() - 1);
                            Matcher m = flipmagScriptPattern.matcher(lastSegment);
                            if (m.matches()) {
                                // When offline, the default for the stored value is the current
                                // URL, so with nothing saved yet the request URL stays unchanged.
                                if (NetworkManager.getCanMakeRequests()) {
                                    FlipboardManager.instance.getSettingsPreferences().edit().putString("latest_flipmag_url", httpUrl.toString()).apply();
                                } else {
                                    // offline: fall back to the last saved flipmag url
                                    httpUrl = HttpUrl.parse(FlipboardManager.instance.getSettingsPreferences().getString("latest_flipmag_url", httpUrl.toString()));
                                }
                            }
                        }
                    }

                    if (httpUrl != null) { // httpUrl might have changed
                        Pair<byte[], MediaType> content;
                        // Images come only from the Load disk cache, with no network fetch; a miss
                        // gives null content. Other URLs go through Download.downloadMedia.
                        if (isImageUrl(httpUrl)) {
                            String cachedFile = Load.with(context).load(httpUrl.toString()).cachedFilePath();
                            content = cachedFile != null
                                    ? Download.readFileBytes(cachedFile, Load.getDiskCache())
                                    : null;
                        } else {
                            content = Download.downloadMedia(httpUrl.toString());
                        }

                        String mime = null;
                        String encoding = null;
                        byte[] bytes = null;

                        if (content != null) {
                            bytes = content.first;
                            MediaType mediaType = content.second;
                            if (mediaType != null) {
                                // Builds "type/subtype", e.g. "text/html"; a "text/html;
                                // charset=utf-8" type also yields the encoding "UTF-8".
                                mime = mediaType.type();
                                String subtype = mediaType.subtype();
                                if (mime != null && subtype != null) {
                                    mime += "/" + subtype;
                                }
                            }

                            if (content.second != null) {
                                Charset c = content.second.charset();
                                if (c != null) {
                                    encoding = c.name();
                                }
                            }
                        }

                        // A cached answer is returned only with non-empty bytes and a known MIME
                        // type; otherwise the request falls through to super below.
                        if (bytes != null && mime != null && bytes.length > 0) {
                            // Counters default to "other". An image MIME type selects the image
                            // counters; otherwise a flipmag or RSS feed item selects its own
                            // counters.
                            AtomicInteger hitCount = ItemUtil.otherCacheHits;
                            AtomicLong hitBytes = ItemUtil.otherCacheBytes;
                            if (mime.startsWith("image")) {
                                hitCount = ItemUtil.imageCacheHits;
                                hitBytes = ItemUtil.imageCacheBytes;
                            } else if (feedItem != null) {
                                if (feedItem.isFlipmagItem()) {
                                    hitCount = ItemUtil.flipmagCacheHits;
                                    hitBytes = ItemUtil.flipmagCacheBytes;
                                } else if (feedItem.isRssItem()) {
                                    hitCount = ItemUtil.rssCacheHits;
                                    hitBytes = ItemUtil.rssCacheBytes;
                                }
                            }
                            hitCount.incrementAndGet();
                            hitBytes.addAndGet(bytes.length);
                            response = new WebResourceResponse(mime, encoding, new ByteArrayInputStream(bytes));
                        }
                    }
                } catch (Throwable t) {
                    // Any failure on the cache path drops the response, so the web view loads the
                    // URL normally.
                    FlipboardUtil.logError(t, null);
                    response = null;
                }
            }

            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
        }
        return response;
    }

    private static boolean isImageUrl(final HttpUrl httpUrl) {
        // Checks the encoded path only, so a query string does not matter: "/a/b.png?x=1" is an
        // image. The check is case-sensitive, so ".JPG" is not.
        String url = httpUrl.encodedPath();
        return url.endsWith("jpg")
                || url.endsWith("jpeg")
                || url.endsWith("png")
                || url.endsWith("gif");
    }
}
