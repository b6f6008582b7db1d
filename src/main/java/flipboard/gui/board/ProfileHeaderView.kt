package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.toolbox.AndroidUtil

/**
 * The header of a profile section's cover page: the person's picture, name, user name, bio and
 * follower count (a tap on it lists the followers).
 */
class ProfileHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Its size is set by the layout params in init, not here.
     */
    val avatarImageView = ImageView(context)
    val nameTextView = TextView(context).apply { textSize = 22f }
    val usernameTextView = TextView(context)
    val bioTextView = TextView(context)
    /**
     * Hidden until setFollowersCount gives it text, so a profile without a count takes no space.
     */
    val followersTextView = TextView(context).apply { visibility = View.GONE }

    /** The gap between the name and the verified badge after it. */
    val verifiedIconPadding = AndroidUtil.dpToPx(4f, context)

    init {
        orientation = VERTICAL
        // A square of getProfileAvatarSize() dp on each side, converted to pixels for the layout
        // params.
        val size = AndroidUtil.dpToPx(getProfileAvatarSize().toFloat(), context)
        // The order of the addView calls is the top-to-bottom order of the vertical layout.
        addView(avatarImageView, LayoutParams(size, size))
        addView(nameTextView)
        addView(usernameTextView)
        addView(bioTextView)
        addView(followersTextView)
    }

    /** The avatar's size in dp. */
    fun getProfileAvatarSize(): Int = 64

    /**
     * Shows the count line; nothing in this class hides it again.
     */
    fun setFollowersCount(text: String) {
        followersTextView.text = text
        followersTextView.visibility = View.VISIBLE
    }

    fun setOnFollowersClickListener(listener: View.OnClickListener) {
        followersTextView.setOnClickListener(listener)
    }
}
