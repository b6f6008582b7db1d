package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardFragment
import flipboard.activities.FlipboardPageFragment
import flipboard.app.FlipboardApplication
import flipboard.flip.FlipView
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.applySchedulers
import flipboard.util.bindFragment

/**
 * Shows one section, found by the id in its arguments; every other member depends on a presenter
 * that exists only once that section has been found.
 */
class SectionViewFragment() : FlipboardPageFragment() {
    var presenter: SectionViewPresenter? = null
    private val navFrom: String by FlipboardFragment.ArgumentString(navFromArgumentKey())
    private val showToolbar: Boolean by FlipboardFragment.ArgumentBoolean(showToolbarArgumentKey())
    private val launchedFromOtherApp: Boolean by FlipboardFragment.ArgumentBoolean(launchedFromSamsungExtra)
    val sectionId: String by FlipboardFragment.ArgumentString(sectionIdArgumentKey())

    init {
        initArguments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user's own sections are tried first; otherwise the cached list is searched, and if
        // the id is absent there the hosting activity is finished.
        val section = FlipboardManager.instance.user.findSection(sectionId)
        if (section != null) {
            initSection(section)
        } else {
            UserDataCache.loadSections().applySchedulers()
                    .bindFragment(this)
                    .doOnNext { sections ->
                        val section = sections!!.firstOrNull({ it.matchesRemoteId(sectionId) })
                        if (section != null) {
                            initSection(section)
                        } else {
                            flipboardActivity?.finish()
                        }
                    }
                    .subscribe()
        }

        // Removing a magazine or board closes the activity, whichever section this fragment shows.
        FlipboardManager.instance.user.eventBus
                .events(User.Message.MAGAZINE_REMOVED, User.Message.BOARD_REMOVED)
                .bindFragment(this)
                .applySchedulers()
                .doOnNext { flipboardActivity?.finish() }
                .subscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the section is still loading from the cache, presenter is null, so this returns a
        // null view and the fragment shows nothing.
        presenter?.onCreate()
        presenter?.flipView?.apply {
            id = 2131886101
            // Tablets flip horizontally, everything else vertically.
            orientation = if (FlipboardApplication.instance.isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        }
        return presenter?.contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.destroy()
    }

    private fun initSection(section: Section) {
        presenter = SectionViewPresenter(navFrom, showSectionCover = false, section = section, fragment = this, showHeader = showToolbar,
                showFooter = launchedFromOtherApp, sectionCoversHidden = false, headerGroup = null, activityProvider = { flipboardActivity }).apply {
            pullToRefreshEnabled = true
            usageTracker.scrollCount++
        }
    }

    companion object {

        val EXTRA_INITIAL_PAGE_INDEX = "extra_initial_page_index"
        var launchedFromSamsungExtra = "extra_launched_from_samsung"

        fun newInstance(sectionId: String, nav_from: String, is_magazine: Boolean): SectionViewFragment {
            // Capacity 2 is only a hint; the bundle holds four entries.
            val b = Bundle(2)
            b.putString(sectionIdArgumentKey(), sectionId)
            b.putString(navFromArgumentKey(), nav_from)
            b.putBoolean(showToolbarArgumentKey(), true)
            // The magazine flag is stored under the key read back as launchedFromOtherApp.
            b.putBoolean(launchedFromSamsungExtra, is_magazine)
            val f = SectionViewFragment()
            f.arguments = b
            return f
        }
    }
}
