/*
 * Shows the search screen by using a SearchViewPresenter's view as the whole content, and reports
 * the page name search.
 */
package flipboard.gui.search

import android.os.Bundle

import flipboard.activities.FlipboardActivity

open class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SearchViewPresenter(this).view)
    }

    override fun getPageName(): String? = "search"
}
