/*
 * Builds the followers screen for one user and drives its paging and empty state. The init block
 * inflates the layout, wires up a UserListAdapter, asks for the magazine follower count, and
 * appends an empty page that holds only a loading row. Binding that row calls onLoadMore, which
 * runs fetchFollowers, so the first request starts only once the list lays out. Each response
 * appends users and then either a new loading row (more pages) or the closing follower-count row,
 * after which updateViewState chooses between the list and an empty state. The count arrives
 * separately and is written into the adapter on the main thread.
 */
package flipboard.gui.userlist

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindString

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActivityUtil
import flipboard.util.SocialHelper

/**
 * userLabel is passed to the adapter for the count row; it may be null, and the adapter then falls
 * back to "user".
 */
class FollowersPresenter(private val context: Context, private val userId: String, userLabel: String?) {
	private val emailInviteSubject: String by context.bindString(R.string.add_friends_email_subject_line)
	private val emailInviteBody: String by context.bindString(R.string.add_friends_email_body_text)

	private val adapter = UserListAdapter()
	/**
	 * Cursor for the next followers page; it is null before the first request and after the last
	 * page. It is replaced only when a response carries items, so an empty response leaves it
	 * unchanged.
	 */
	private var pageKey: String? = null
	/**
	 * True when userId equals the signed-in user's uid. It picks the count wording in the adapter
	 * and decides whether the empty state offers the invite prompt.
	 */
	private val isOwnProfile: Boolean

	val contentView: View
	private val emptyStateContainer: View
	private val emptyStateImage: ImageView
	private val emptyStateTitle: TextView
	private val emptyStateSubtitle: TextView
	private val inviteButton: TextView
	private val recyclerView: RecyclerView

	/**
	 * Requests one page on the IO scheduler and handles the result on the main thread. It runs
	 * each time the adapter binds its loading row.
	 */
	private fun fetchFollowers() {
		// fetch followers
		FlapClient.client.getFollowers(userId, pageKey).subscribeOnIo().observeOnMain()
				.subscribe(object : ObserverAdapter<UserListResult?>() {
					override fun onNext(result: UserListResult?) {
						if (result != null) {
							val itemsToAppend = result.items
							if (itemsToAppend != null && itemsToAppend.isNotEmpty()) {
								// got a result!
								pageKey = result.pageKey
								// A non-null key means more pages remain, so a new loading row
								// goes after the page. For example, a page of 20 users replaces
								// the old loading row with those 20 rows plus a fresh loading row.
								if (pageKey != null) {
									adapter.appendItems(itemsToAppend, true)
								} else {
									// On the last page, a marker link with subhead
									// "magazineFollowerCount" closes the list. The adapter draws
									// it as the follower-count row, and no loading row follows it.
									val followerCountRow = FeedSectionLink()
									followerCountRow.subhead = "magazineFollowerCount"
									adapter.appendItems(itemsToAppend.plus(followerCountRow), false)
								}
							}
						}
						// This runs even when the result is null or empty. In that case the old
						// loading row stays, and if it is the only row the empty state is shown.
						updateViewState(false)
					}

					override fun onError(e: Throwable) {
						updateViewState(true)
					}
				})
	}

	private fun updateViewState(isNetworkError: Boolean) {
		// The list counts as empty when it has no rows or only the loading row, for example after
		// the first page came back empty or failed.
		if (adapter.itemCount == 0 || adapter.itemCount == 1 && adapter.items[0] === adapter.loadingRow) {
			// show empty state
			if (isNetworkError) {
				emptyStateImage.setImageResource(R.drawable.no_connection)
				emptyStateTitle.setText(if (NetworkManager.canMakeRequests) R.string.error_message_no_internet else R.string.error_message_no_network)
				emptyStateSubtitle.visibility = View.GONE
				inviteButton.visibility = View.GONE
			} else {
				// Only one's own profile shows the subtitle and the email invite button in the
				// empty state.
				if (isOwnProfile) {
					emptyStateImage.setImageResource(R.drawable.follow_large_icon)
					emptyStateTitle.setText(R.string.no_followers_me)
					emptyStateSubtitle.visibility = View.VISIBLE
					inviteButton.visibility = View.VISIBLE
				} else {
					emptyStateImage.setImageResource(R.drawable.follow_large_icon)
					emptyStateTitle.setText(R.string.no_followers_other)
					emptyStateSubtitle.visibility = View.GONE
					inviteButton.visibility = View.GONE
				}
			}
			emptyStateContainer.visibility = View.VISIBLE
			recyclerView.visibility = View.GONE
		} else {
			// hide empty state
			emptyStateContainer.visibility = View.GONE
			recyclerView.visibility = View.VISIBLE
		}
	}

	init {
		val layoutInflater = LayoutInflater.from(context)
		contentView = layoutInflater.inflate(R.layout.followers_list, null)
		emptyStateContainer = contentView.findViewById<View>(R.id.followers_list_empty_state_container)
		emptyStateImage = contentView.findViewById<View>(R.id.contentStateImage) as ImageView
		emptyStateTitle = contentView.findViewById<View>(R.id.contentStateTitle) as TextView
		emptyStateSubtitle = contentView.findViewById<View>(R.id.contentStateSubtitle) as TextView
		inviteButton = contentView.findViewById<View>(R.id.contentStateButton) as TextView
		recyclerView = contentView.findViewById<View>(R.id.recyclerView) as RecyclerView

		inviteButton.setOnClickListener {
			SocialHelper.sendEmail(context, emailInviteSubject, emailInviteBody)
		}

		recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		recyclerView.adapter = adapter

		// This must be set before the first fetch completes, because updateViewState reads it; the
		// adapter gets the same value for its wording.
		isOwnProfile = userId == FlipboardManager.instance.user.uid
		adapter.isOwnProfile = isOwnProfile
		adapter.userLabel = userLabel
		adapter.onSectionLinkClick = { sectionLink -> ActivityUtil.openSectionLink(context, sectionLink, "followers_list") }
		adapter .onLoadMore = { fetchFollowers() }

		// fetch the follower count of the user's magazines
		val itemId = "flipboard-_posts_:m:" + userId + "-0"
		FlipboardManager.instance.fetchCommentary(listOf(itemId), object : Flap.CommentaryObserver {
			override fun onResult(result: CommentaryResult) {
				val items = result.items
				if (items != null && items.isNotEmpty()) {
					val magazineItem = items[0]
					if (itemId == magazineItem.id) {
						// Author followers are subtracted from total subscribers. For example, 120
						// subscribers minus 20 author followers shows 100. The count row may already
						// be bound, so it is bound again with the count on the main thread.
						FlipboardManager.instance.runFunctionOnMainThread {
							adapter.followerCount = magazineItem.subscribersCount - magazineItem.authorFollowerCount
							// The count row is found by its subhead. If the last page has not
							// arrived yet, the row is absent, and followerCount is read later when
							// that row is first bound.
							val countRow = adapter.items.indexOfFirst { it.subhead == "magazineFollowerCount" }
							if (countRow >= 0) adapter.notifyItemChanged(countRow)
						}
					}
				}
			}

			// If the count lookup fails, followerCount stays at the adapter's default of 0.
			override fun onError(msg: String) {}
		})

		// start with no items and a loading row
		adapter.appendItems(emptyList(), true)
	}
}
