/*
 * Builds a section's header area: a toolbar laid out from the top, plus one header view and a
 * bottom line laid out from the bottom. The add*Header methods inflate a topic, profile or
 * franchise header and fill it from a Section or FeedItem. Each one adds the result as a child and
 * stores it in headerView, which onMeasure and onLayout then place. Only the profile header sets
 * overlayHeader, which lets the header share height with the toolbar instead of stacking under it.
 * bottomLineView is bound in onFinishInflate, so the topic and profile headers must not be added
 * before inflation finishes.
 */
package flipboard.gui.section

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import butterknife.BindView
import butterknife.ButterKnife

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.FLViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.userlist.FollowersPresenter
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrGone
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.BoardHelper
import flipboard.util.Load

open class SectionHeaderView : FLViewGroup {

    /**
     * Bound by ButterKnife in onFinishInflate. Reading it before binding throws, because it is
     * lateinit.
     */
    @BindView(R.id.bottom_line)
    lateinit var bottomLineView: View
    /** Only one toolbar is kept; setting one removes the previous one before the new one is added. */
    var toolbar: FLToolbar? = null
        set(c) {
            if (field != null) {
                removeView(field)
            }
            field = c
            addView(c)
        }
    /**
     * Becomes true only in addProfileHeader and is never reset. It switches onMeasure from summing
     * heights to taking the larger one.
     */
    private var overlayHeader: Boolean = false
    /**
     * Set by each add*Header call and read during measure and layout. Earlier headers stay as
     * children but are no longer measured or laid out here.
     */
    var headerView: View? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected override fun onFinishInflate() {
        super.onFinishInflate()
        ButterKnife.bind(this)
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(toolbar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bottomLineView, widthMeasureSpec, heightMeasureSpec)

        // an overlaid header shares its height with the toolbar instead of stacking below it
        val totalHeight = if (overlayHeader)
            Math.max(getChildHeight(toolbar), getChildHeight(headerView) + getChildHeight(bottomLineView))
        else
            getChildHeight(toolbar) + getChildHeight(headerView) + getChildHeight(bottomLineView)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    /**
     * The toolbar is pinned to the top padding. The bottom line goes at the bottom, and the header
     * sits just above it, so in overlay mode the header can run up under the toolbar.
     */
    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight
        layoutChildFromTop(toolbar, paddingTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)

        var bottomOffset = bottom - top - paddingBottom
        // The bottom line's laid-out height is subtracted, so the header ends where the line
        // begins.
        bottomOffset = bottomOffset - layoutChildFromBottom(bottomLineView, bottomOffset, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        layoutChildFromBottom(headerView, bottomOffset, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Used when a child is added without layout params, as the topic header is. That child spans
     * the width and wraps its height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun addTopicHeader(section: Section) {
        // Inflated with no parent, so its layout params come from generateDefaultLayoutParams when
        // it is added.
        val topicHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.section_header_topic, null) as TopicHeaderView
        topicHeaderView.setItem(section)
        addView(topicHeaderView)
        bottomLineView.visibility = View.VISIBLE
        this.headerView = topicHeaderView
    }

    fun addProfileHeader(section: Section) {
        val profileView = LayoutInflater.from(context).inflate(R.layout.section_header_profile, this, false)
        val header = profileView.findViewById(R.id.profile_view) as ProfileHeaderView
        val metricBar = profileView.findViewById(R.id.metric_bar) as MetricBar
        // Only "magazineCount" and "favorite" taps open a screen. Other metric types are ignored.
        metricBar.setOnMetricClickListener({ type ->
            when (type) {
                "magazineCount" -> ActivityUtil.showMagazines(context, section, "profile")
                "favorite" -> ActivityUtil.showFavorites(context, section.tocSection.userid, "profile")
            }
        })
        // The metric bar and follower count fill in later, when the sidebar groups arrive. Each
        // group that has metrics calls setMetrics again, replacing what the bar showed.
        section.fetchSidebarGroups().subscribe({ sidebarGroups ->
            if (sidebarGroups != null) {
                for (sidebarGroup in sidebarGroups) {
                    val metrics = sidebarGroup.metrics
                    if (metrics != null) {
                        val metricList = ArrayList<Metric>(metrics.size)
                        var added = 0
                        for (metric in metrics) {
                            // The follower metric goes to the header text, not the bar. The bar
                            // keeps at most four other metrics. For example, [follower, articles,
                            // magazineCount, favorite, a, b] puts articles, magazineCount,
                            // favorite and a on the bar and drops b.
                            if ("follower" == metric.type) {
                                header.setFollowersCount(Format.format(resources.getString(R.string.followers_count_format), metric.value))
                            } else if (added < 4) {
                                metricList.add(metric)
                                added = added + 1
                            }
                        }
                        metricBar.setMetrics(metricList, { item ->
                            "articles" == item
                        })
                        metricBar.setSelectedMetric("articles")
                    }
                }
            }
        })

        header.setOnFollowersClickListener({
            val dialog = BottomSheetDialog(context)
            // A missing user id is passed as an empty string.
            val followersPresenter = FollowersPresenter(context, section.tocSection.userid.orEmpty(), section.authorName)
            dialog.setContentView(followersPresenter.contentView)
            dialog.show()
        })
        var profileImage: String? = null
        var verifiedType: String? = null
        var username: String? = null
        var description: String? = null
        val name = section.authorName
        val profileSectionLink = section.meta2.profileSectionLink
        // Without a profile section link, the image, verification, username and bio stay null.
        // Only the name, which comes from the section, is filled.
        if (profileSectionLink != null) {
            profileImage = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            username = "@" + profileSectionLink.username
            description = profileSectionLink.description
        }
        // The avatar drawable built from the name serves both as the loading placeholder and as
        // the avatar itself when there is no image URL.
        val placeholder = ItemDisplayUtil.getAvatarDrawable(header.context, name, header.getProfileAvatarSize())
        if (profileImage != null) {
            Load.with(header.context).evictDiskCache().placeholder(placeholder).load(profileImage).into(header.avatarImageView)
        } else {
            header.avatarImageView.setImageDrawable(placeholder)
        }
        header.nameTextView.setTextOrGone(name)
        if (verifiedType != null) {
            // The verified badge goes in the end (right) compound slot. Zeros leave the other
            // three slots empty.
            header.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.avatar_verified, 0)
            header.nameTextView.setCompoundDrawablePadding(header.verifiedIconPadding)
        }
        header.usernameTextView.setTextOrGone(username)
        header.bioTextView.setTextOrGone(description)
        addView(profileView)
        // Profile headers overlay the toolbar, so onMeasure reserves only the larger of the two
        // heights.
        this.overlayHeader = true
        bottomLineView.visibility = View.VISIBLE
        this.headerView = profileView
    }

    fun addFranchiseHeader(label: String, section: Section?, sectionTitle: String?, subtitle: String?, description: String?, item: FeedItem) {
        val franchiseHeader = LayoutInflater.from(context).inflate(R.layout.section_header_franchise, this, false)
        val descriptionView = franchiseHeader.findViewById(R.id.description) as FLTextView
        val titleView = franchiseHeader.findViewById(R.id.title) as FLTextView
        val readMoreView = franchiseHeader.findViewById(R.id.read_more) as FLTextView
        val optOutIcon = franchiseHeader.findViewById(R.id.icon) as FLChameleonImageView
        titleView.visibility = View.VISIBLE
        titleView.text = label
        val optOutLink = item.optOutSectionLink
        if (optOutLink != null) {
            optOutIcon.visibility = View.VISIBLE
            // The click does nothing when section is null, even though the icon is shown.
            optOutIcon.setOnClickListener({
                if (section != null) {
                    // The view's context is cast to FlipboardActivity, so the cast throws if the
                    // header lives in any other context.
                    BoardHelper.optOut(this@SectionHeaderView.getContext() as FlipboardActivity, section, item, optOutLink, label)
                }
            })
        }
        if (description != null) {
            descriptionView.text = description
            descriptionView.visibility = View.VISIBLE
            val layoutParams = readMoreView.layoutParams as LinearLayout.LayoutParams
            // With a description shown, the read-more link is aligned to the bottom of its row.
            layoutParams.gravity = Gravity.BOTTOM
        }
        // Without a section there is nothing to open, so read-more is hidden and the franchise
        // background is not applied.
        if (section == null) {
            readMoreView.visibility = View.GONE
        } else {
            franchiseHeader.setBackgroundResource(R.drawable.franchise_header_background)
            readMoreView.setOnClickListener({
                // The user's existing section with the same remote id is reused. Otherwise a new
                // one is created with sectionTitle and added to the user before it is opened.
                var cover = FlipboardManager.instance.user.findSection(section.tocSection.remoteid)
                if (cover == null) {
                    cover = Section(section.tocSection.remoteid, null, sectionTitle, null, null, false)
                    FlipboardManager.instance.user.addSection(cover)
                }
                // For ads, the section fields carry ad tracking values: adId holds the ad id
                // and title holds the usage value.
                val ad = item.flintAd
                if (ad != null) {
                    cover.adId = ad.ad_id
                    cover.title = UsageHelper.getUsageType(ad)
                    cover.subtitle = subtitle
                }
                ActivityUtil.openSection(context, cover, "franchiseReadMore")
                // The ad click is tracked after the section is opened, using the item's click
                // value and tracking URLs.
                FLAdManager.trackAdClick(item.clickValue, item.clickTrackingUrls)
            })
        }
        addView(franchiseHeader)
        this.headerView = franchiseHeader
    }

}
