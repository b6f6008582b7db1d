/*
 * Shows a two-state follow control for one Section: a flipper displays either a follow button or a
 * following button. Taps on them go through setFollowing, which asks for login, follows at once,
 * or asks for confirmation before unfollowing. Taps never flip the display themselves. The shown
 * child is set by setSection, on attach, and by user events that name the same section by remote
 * id. The section and from values are shared state that callers set before taps matter, and with
 * no section every tap is ignored. The hosting context must be a FlipboardActivity, because the
 * dialogs and the toast cast it to one.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.applySchedulers
import flipboard.util.ActivityUtil
import flipboard.util.bindView

class FollowButton : FrameLayout {
    /**
     * These views are looked up in the layout inflated by the constructor, and every constructor
     * inflates before it touches them.
     */
    private val followButton: TextView by bindView(R.id.follow_button)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.following_button_flipper)

    private var section: Section? = null
    private var clickListener: View.OnClickListener? = null
    /**
     * Origin label passed to follow, unfollow and the login screen; reset clears it.
     */
    var from: String? = null

    /**
     * All three constructors do the same setup: inflate the layout into this view, wire both inner
     * buttons, and set the flipper's slide animations.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_follow_button, this, true)

        // The outside listener runs before the follow request and receives the inner button as its
        // view.
        followButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(true)
        }
        followingButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(false)
        }

        // These animations play whenever showFollowingState changes the flipper's displayed child.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_in_right)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_out_left)
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_follow_button, this, true)

        followButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(true)
        }
        followingButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(false)
        }

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_in_right)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_out_left)
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_follow_button, this, true)

        followButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(true)
        }
        followingButton.setOnClickListener { view ->
            clickListener?.onClick(view)
            setFollowing(false)
        }

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_in_right)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardApplication.instance, R.anim.slide_out_left)
    }

    /**
     * Handles a request to follow (true) or unfollow (false) the current section; it does nothing
     * when no section is set and never changes the displayed child itself.
     */
    fun setFollowing(following: Boolean) {
        // Copied to a local so the null check holds for the whole call, and so the dialog
        // callbacks keep this section even if setSection runs later.
        val section = this.section
        if (section != null) {
            val user = FlipboardManager.instance.user
            // An anonymous user on a profile section gets a login prompt whatever state was
            // requested, and nothing is followed or unfollowed.
            if (section.isFlipboardProfile && user.isAnonymous()) {
                val activity = context as FlipboardActivity
                val alertDialogFragment = FLAlertDialogFragment()
                alertDialogFragment.setTitleResource(R.string.dialog_share_login_title)
                alertDialogFragment.setMessageResource(R.string.dialog_share_login_message)
                alertDialogFragment.setPositiveButton(R.string.login_title)
                alertDialogFragment.setNegativeButton(R.string.cancel)
                alertDialogFragment.listener = (object : FLDialogAdapter() {
                    override fun onPositiveClicked(dialogFragment: DialogFragment) {
                        // from is read when the button is pressed, not when the dialog was built.
                        ActivityUtil.openLogin(activity, from)
                    }
                })
                alertDialogFragment.show(activity.supportFragmentManager, "login")
            } else if (following) {
                // Follows at once; the ad value is the entry under "follow", or null when the
                // section has no such map or entry.
                FlipboardManager.instance.user.follow(section, from,
                        section.adImpressionValues?.get("follow"))

            } else {
                // Unfollowing needs confirmation: only the positive button calls unfollow, and
                // cancel leaves the section followed.
                val alertDlg = FLAlertDialogFragment()
                alertDlg.setTitleResource(R.string.unfollow_dlg_title)
                // The section's display title is filled into the message template through
                // Format.format.
                alertDlg.message = (Format.format(
                        resources.getString(R.string.unfollow_dlg_message), section.displayTitle))
                alertDlg.setPositiveButton(R.string.unfollow_dlg_yes)
                alertDlg.setNegativeButton(R.string.cancel)
                alertDlg.listener = (object : FLDialogAdapter() {
                    override fun onPositiveClicked(alertDialogFragment: DialogFragment) {
                        FlipboardManager.instance.user.unfollow(section, from,
                                section.adImpressionValues?.get("unfollow"))
                    }
                })
                alertDlg.show((context as FlipboardActivity).supportFragmentManager, "unfollow_confirmation")

                // Runs right after the dialog is shown, before the user answers it.
                FlipboardManager.instance.user.notifyFollowingChanged(section)
            }
        }
    }

    /**
     * Syncs the flipper with the current follow state, then listens for user events about this
     * section.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = this.section
        if (section != null) {
            showFollowingState(followingButtonFlipper, FlipboardManager.instance.user.isFollowing(section))
        }
        // isInEditMode is true in the layout editor's preview, so the subscription is made only at
        // run time.
        if (!isInEditMode) {
            FlipboardManager.instance.user.eventBus.events(
                    User.Message.SECTION_ADDED,
                    User.Message.SECTION_REMOVED,
                    User.Message.FOLLOWING_CHANGED,
                    User.Message.SYNC_FAILED)
                    .applySchedulers()
                    .bindView(this)
                    .doOnNext { o ->
                        val event = o as User.UserEvent
                        // Events whose data is not a Section are ignored.
                        val eventSection = event.data as? Section
                        if (eventSection != null) {
                            val remoteId = eventSection.tocSection.remoteid
                            // Compare against the section shown when the event arrives
                            if (this.section?.matchesRemoteId(remoteId) == true) {
                                // A sync failure shows an error toast and leaves the display as
                                // is; every other listed event re-reads the follow state of the
                                // event's section.
                                if (event.message === User.Message.SYNC_FAILED) {
                                    FLToast.showError(context as FlipboardActivity, resources.getString(R.string.section_sync_error))
                                } else {
                                    showFollowingState(followingButtonFlipper, FlipboardManager.instance.user.isFollowing(eventSection))
                                }
                            }
                        }
                    }.subscribe()
        }
    }

    /** Forgets the section (and where the view is), for a view used again for another item. */
    fun reset() {
        section = null
        from = null
        // Shows the follow button, index 0, until a new section is set.
        showFollowingState(followingButtonFlipper, false)
    }

    /**
     * Stores the section and shows its current follow state right away.
     */
    fun setSection(section: Section) {
        this.section = section
        showFollowingState(followingButtonFlipper, FlipboardManager.instance.user.isFollowing(section))
    }

    /**
     * Keeps the listener instead of registering it on this frame, so it fires only through taps on
     * the two inner buttons, before setFollowing.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        this.clickListener = l
    }

    fun centerFollowingButton() {
        // The cast requires the following button's layout params to be FrameLayout.LayoutParams;
        // gravity CENTER then centers it in its parent.
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        followingButton.layoutParams = params
    }

    private fun showFollowingState(flipper: ViewFlipper, following: Boolean) {
        // Index 1 shows the following state and index 0 the follow state; for example, setSection
        // on a followed section shows child 1.
        flipper.displayedChild = if (following) 1 else 0
    }

    /**
     * True switches both buttons to the onboarding colors; false restores the default follow and
     * following look.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.btn_onboard_variant_focused)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.black))

            followingButton.setBackgroundResource(R.drawable.btn_onboard_focused)
            followingButton.setDefaultColorResource(R.color.onboard_focused_icon_color)
        } else {
            followButton.setBackgroundResource(R.drawable.btn_follow)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.gray_cc))
            followingButton.setBackgroundResource(R.drawable.btn_following)
            followingButton.setDefaultColorResource(R.color.gray_75)
        }
    }

}
