package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's web view, and the URL schemes that its client routes: the ones the web view takes,
 * the ones other apps open, and the app's own links.
 */
public class FLWebView extends WebView {
    /** Loaded in the web view or handled by its client; any other scheme is dropped. */
    public static final Set<String> supportedSchemes = new HashSet<>(Arrays.asList(
            "http", "https", "about", "data", "javascript", "mailto", "flipboard", "flipmag"));
    /** Not loaded in the web view but handed to the app that takes them. */
    public static final Set<String> externalSchemes = new HashSet<>(Arrays.asList("market", "tel", "sms", "geo"));
    /** The app's own links: these schemes with these hosts. */
    public static final Set<String> flipboardUrlSchemes = new HashSet<>(Arrays.asList("flipboard"));
    /**
     * HashSet lookups are exact, so a scheme or host in other case doesn't match. A link is the
     * app's own only when both its scheme and its host match; "flipboard" is also in
     * supportedSchemes.
     */
    public static final Set<String> flipboardUrlHosts = new HashSet<>(Arrays.asList("showSection", "showLibraryItem"));

    public FLWebView(Context context) {
        super(context);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
