package flipboard.activities

import android.net.Uri
import android.os.Bundle
import flipboard.gui.FLWebView

/**
 * Plays a video full screen: its page ("uri" extra "flvideo://video?url=<the video's page>") in a web
 * view, where the page's own player runs. "sid" names the section it came from.
 */
class VideoActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = FLWebView(this)
        webView.settings.javaScriptEnabled = true
        // Lets the page's own player start without a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        setContentView(webView)
        // Without a uri extra or a url query parameter nothing loads. Any extra is read through
        // toString, so a Uri or a String both work.
        Uri.parse(intent.extras?.get("uri")?.toString() ?: "").getQueryParameter("url")?.let { webView.loadUrl(it) }
    }

    override fun getPageName() = "video"
}
