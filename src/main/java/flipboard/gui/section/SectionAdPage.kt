/*
 * Builds a section page that holds an Ad, hides the inherited header view when there is one and
 * marks the page as an image page.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View

import flipboard.model.Ad
import flipboard.service.Section

class SectionAdPage(context: Context, group: Group, section: Section, navFrom: String, ad: Ad) : SectionPage(context, group, section, null, navFrom) {
    val ad: Ad

    init {
        this.ad = ad
        val headerView = headerView
        if (headerView != null) {
            headerView.visibility = View.GONE
        }
        isImagePage = true
    }
}
