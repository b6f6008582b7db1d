package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays a video full screen. The "uri" extra is "flvideo://video?url=<the video's page or file>";
 * "sid" names the section it came from.
 */
class VideoActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        val uri = Uri.parse(intent.extras?.get("uri")?.toString() ?: "")
        videoView.setMediaController(MediaController(this))
        uri.getQueryParameter("url")?.let { videoView.setVideoURI(Uri.parse(it)) }
        videoView.start()
    }

    override fun getPageName() = "video"
}
