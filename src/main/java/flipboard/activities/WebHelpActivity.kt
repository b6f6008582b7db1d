package flipboard.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

/**
 * Shows the help page at the URL in the "extra_help_url" extra, in a [WebHelpFragment].
 */
class WebHelpActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // The transaction needs a container id to add the fragment into.
        container.id = View.generateViewId()
        setContentView(container)
        // The URL is null when the extra is missing; it is passed on as it is.
        supportFragmentManager.beginTransaction()
                .add(container.id, WebHelpFragment.newInstance(intent.getStringExtra("extra_help_url")), "help")
                .commit()
    }

    override fun getPageName() = "help"
}
