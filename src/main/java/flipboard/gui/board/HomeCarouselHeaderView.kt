package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The bar over the home carousel: the logo, the user's avatar (the profile page), the table of
 * contents, search, notifications, find friends and settings. It slides away with the page offset
 * past the first section page, and fades as a section opens.
 */
class HomeCarouselHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val logo = button(R.id.header_logo, R.string.carousel_header_logo)
    private val avatar = button(R.id.header_avatar, R.string.carousel_header_profile)
    private val toc = button(R.id.header_toc, R.string.carousel_header_toc)
    private val search = button(R.id.header_search, R.string.carousel_header_search)
    private val notifications = button(R.id.header_notifications, R.string.carousel_header_notifications)
    private val findFriends = button(R.id.header_find_friends, R.string.carousel_header_find_friends)
    private val settings = button(R.id.header_settings, R.string.carousel_header_settings)

    /** How far the pager is past its first (below 0) or last (above 0) section page; the header follows it sideways toward the profile page and stays over the creator page, which leaves room for it. */
    var pageOffset: Float = 0f
        set(value) {
            field = value
            // Only negative offsets move the bar: -0.5 on a 1080 px bar gives translationX 540.
            // Positive offsets leave it at 0.
            translationX = -Math.min(value, 0f) * width
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun button(id: Int, text: Int): TextView = TextView(context).apply {
        this.id = id
        setText(text)
        // Padding is in pixels, not dp.
        setPadding(4, 16, 4, 16)
        // The seven buttons share the bar's width, so that each is on screen.
        this@HomeCarouselHeaderView.addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun View.listen(listener: () -> Unit) = setOnClickListener { listener() }

    fun setSettingsClickListener(listener: () -> Unit) = settings.listen(listener)

    fun setFindFriendsClickListener(listener: () -> Unit) = findFriends.listen(listener)

    fun setNotificationsClickListener(listener: () -> Unit) = notifications.listen(listener)

    fun setSearchClickListener(listener: () -> Unit) = search.listen(listener)

    fun setTocClickListener(listener: () -> Unit) = toc.listen(listener)

    fun setProfileClickListener(listener: () -> Unit) = avatar.listen(listener)

    fun setLogoClickListener(listener: () -> Unit) = logo.listen(listener)

    /** Shows the signed-in user's name on the avatar button. */
    fun refreshUser(activity: Activity) {
        val user = FlipboardManager.instance.user
        // Without a flipboard account, the button keeps the generic profile label.
        avatar.text = user.getAccount("flipboard")?.name ?: activity.getString(R.string.carousel_header_profile)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The children are toggled too, since disabling a parent does not stop clicks on its
        // children.
        for (i in 0 until childCount) getChildAt(i).isEnabled = enabled
    }

    /** How far a section is open (0 closed, 1 open, -1 on the profile page): the header fades as it opens. */
    fun setScrollProgress(progress: Float) {
        // Both 1 and -1 hide it fully, and 0.25 either way gives alpha 0.75. Values past ±1 are
        // clamped.
        alpha = 1f - Math.abs(progress).coerceIn(0f, 1f)
    }
}
