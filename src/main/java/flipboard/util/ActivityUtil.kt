package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.service.ConfigManager
import flipboard.service.Section

/**
 * Starts the app's screens.
 */
object ActivityUtil {
    /** The home carousel, named by its class name until that class is in the app. */
    private const val HOME_ACTIVITY = "flipboard.gui.board.HomeCarouselActivity"

    /** An intent for the home carousel showing the section [sectionId]. */
    @JvmStatic
    fun createSectionIntent(context: Context, sectionId: String, navFrom: String?): Intent =
            Intent().setClassName(context, HOME_ACTIVITY)
                    .putExtra("extra_section_id", sectionId)
                    .putExtra("extra_nav_from", navFrom)

    /** Opens [url] in the app that handles it; [ad] and [section] are where the link was found. */
    @JvmStatic
    fun openUrl(context: Context, url: String, ad: Ad?, section: Section?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the page of the licenses of the software in the app (config LicensesURLString), if there is one. */
    @JvmStatic
    fun openLicenses(context: Context, navFrom: String?) {
        ConfigManager.getConfigSetting().LicensesURLString?.let { openUrl(context, it, null, null) }
    }
}
