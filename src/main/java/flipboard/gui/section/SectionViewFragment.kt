/*
 * Shows one section through a SectionViewPresenter built from the fragment's arguments. onCreate
 * looks the section up in the user's sections. If it is not there, onCreate loads the cached
 * sections asynchronously and matches one by remote id. A match builds the presenter and puts its
 * view into the empty FrameLayout that onCreateView returned earlier; no match finishes the
 * activity. The presenter field is the shared state: onCreateView and onDestroyView do their work
 * only once it is set.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardFragment
import flipboard.activities.FlipboardPageFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.applySchedulers
import flipboard.util.bindFragment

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
        // This is a synchronous lookup in the current user's sections; the cache load below runs
        // only when it returns null.
        val section = FlipboardManager.instance.user.findSection(sectionId)
        if (section != null) {
            initSection(section)
        } else {
            UserDataCache.loadSections().applySchedulers()
                    .bindFragment(this)
                    .doOnNext { sections ->
                        val section = sections!!.firstOrNull({ it.matchesRemoteId(sectionId) })
                        // The match is found with matchesRemoteId, so a cached section counts when
                        // its remote id equals sectionId.
                        if (section != null) {
                            initSection(section)
                            // The view made before the section was found is its holder.
                            (view as? ViewGroup)?.let { it.addView(onCreateView(LayoutInflater.from(it.context), it, null)) }
                        } else {
                            // No cached section matches either, so the screen closes rather than
                            // stay empty.
                            flipboardActivity?.finish()
                        }
                    }
                    .subscribe()
        }

        // The handler finishes the activity without checking which magazine or board was removed.
        FlipboardManager.instance.user.eventBus
                .events(User.Message.MAGAZINE_REMOVED, User.Message.BOARD_REMOVED)
                .bindFragment(this)
                .applySchedulers()
                .doOnNext { flipboardActivity?.finish() }
                .subscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the section is still loading from the cache, presenter is null, so this returns an
        // empty holder that the section's view goes into once it is found.
        presenter?.onCreate()
        // The flip view is given a fixed id. It flips horizontally on tablets and vertically on
        // phones.
        presenter?.flipView?.apply {
            id = R.id.section_flip_view
            orientation = if (FlipboardApplication.instance.isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        }
        // The FrameLayout fallback is also used when a presenter exists but has no contentView.
        return presenter?.contentView ?: FrameLayout(inflater.context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Before the section is found, presenter is null and this does nothing.
        presenter?.destroy()
    }

    private fun initSection(section: Section) {
        // The activity is passed as a lambda, so the presenter reads flipboardActivity when it
        // calls it, not when it is built.
        presenter = SectionViewPresenter(navFrom, showToolbar, section, this, launchedFromOtherApp, { flipboardActivity }).apply {
            pullToRefreshEnabled = true
            // Each new presenter starts with scrollCount raised by one on its own usage tracker.
            usageTracker.scrollCount++
        }
    }

    companion object {

        val EXTRA_INITIAL_PAGE_INDEX = "extra_initial_page_index"
        var launchedFromSamsungExtra = "extra_launched_from_samsung"
        const val isMagazineArgumentKey = "argument_is_magazine"

        /**
         * Bundle(2) is only an initial capacity; four entries are stored. showToolbar is always
         * true here.
         */
        fun newInstance(sectionId: String, nav_from: String, is_magazine: Boolean): SectionViewFragment {
            val b = Bundle(2)
            b.putString(sectionIdArgumentKey(), sectionId)
            b.putString(navFromArgumentKey(), nav_from)
            b.putBoolean(showToolbarArgumentKey(), true)
            b.putBoolean(isMagazineArgumentKey, is_magazine)
            val f = SectionViewFragment()
            f.arguments = b
            return f
        }
    }
}
