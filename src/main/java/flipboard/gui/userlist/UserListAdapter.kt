/*
 * Holds a flat list of FeedSectionLink rows for a RecyclerView and draws each one as a user row, a
 * loading row or a follower-count row. The row kind is chosen only by the link's subhead string,
 * so callers mark special rows by setting that field. appendItems keeps at most one loading row,
 * at the end: it drops that row before adding a page and adds it back when more pages remain.
 * Binding the loading row calls onLoadMore, which tells the owner to fetch the next page; clicks
 * on user rows go to onSectionLinkClick.
 */
package flipboard.gui.userlist

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindString
import butterknife.bindView

import flipboard.app.R
import flipboard.gui.UsernameTextView
import flipboard.model.FeedSectionLink
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrGone
import flipboard.util.Load

class UserListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * Public so the owner can inspect rows, for example to find the count row by subhead. Any
	 * other change must be followed by a matching notify call.
	 */
	val items = arrayListOf<FeedSectionLink>()
	/**
	 * Shared sentinel for the loading row. Its subhead is set in init so that getItemViewType
	 * recognises it.
	 */
	val loadingRow = FeedSectionLink()

	var onSectionLinkClick: ((link: FeedSectionLink) -> Unit)? = null
	var onLoadMore: (() -> Unit)? = null
	var userLabel: String? = "user"
	/**
	 * These are read only when the count row is bound. After changing followerCount, the owner
	 * must call notifyItemChanged on that row for the new value to show.
	 */
	var followerCount: Int = 0
	var isOwnProfile: Boolean = true

	/**
	 * Example: with rows [a, b, loading], appendItems([c], true) removes index 2, inserts c at 2
	 * and adds loading at 3, giving [a, b, c, loading]. With an empty list and false, only the
	 * trailing loading row is removed.
	 */
	fun appendItems(listToAppend: List<FeedSectionLink>, hasMorePages: Boolean) {
		// remove load more row
		if (items.isNotEmpty() && items.last() == loadingRow) {
			val index = items.size - 1
			items.removeAt(index)
			notifyItemRemoved(index)
		}

		// add new items
		if (listToAppend.isNotEmpty()) {
			val startIndex = items.size
			items.addAll(listToAppend)
			notifyItemRangeInserted(startIndex, listToAppend.size)
		}

		// append a new load more row at the end of the list if there are more items to display
		if (hasMorePages) {
			items.add(loadingRow)
			notifyItemInserted(items.size - 1)
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Any link whose subhead is "loadingRow" or "magazineFollowerCount" becomes a special row, and
	 * every other link becomes a user row.
	 */
	override fun getItemViewType(position: Int): Int {
		when (items[position].subhead) {
			"loadingRow" -> return TYPE_LOADING_ROW
			"magazineFollowerCount" -> return TYPE_FOLLOWER_COUNT
			else -> return TYPE_USER_ROW
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_LOADING_ROW -> LoadingRowViewHolder(parent)
			TYPE_FOLLOWER_COUNT -> FollowerCountViewHolder(parent)
			else -> UserRowViewHolder(parent)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		when (holder.itemViewType) {
			// Every bind of the loading row fires onLoadMore, so a fetch starts whenever that row
			// is laid out, including the first time.
			TYPE_LOADING_ROW -> onLoadMore?.invoke()
			TYPE_FOLLOWER_COUNT -> onBindFollowerCount(holder as FollowerCountViewHolder)
			TYPE_USER_ROW -> onBindUserRow(holder as UserRowViewHolder, position)
		}
	}

	private fun onBindFollowerCount(holder: FollowerCountViewHolder) {
		// The local copy lets the null fallback apply without changing the userLabel property.
		var userLabel = userLabel
		val text: String?
		if (isOwnProfile) {
			when (followerCount) {
				// Only a count of exactly 1 uses the singular string; 0 and larger counts use the
				// plural format. Example: on another user's profile with count 3 and a null label,
				// the plural format is filled with 3 and "user".
				1 -> text = holder.myFollowersSingular
				else -> text = Format.format(holder.myFollowersPluralFormat, followerCount)
			}
		} else {
			if (userLabel == null) {
				userLabel = "user"
			}

			when (followerCount) {
				1 -> text = Format.format(holder.otherFollowersSingularFormat, userLabel)
				else -> text = Format.format(holder.otherFollowersPluralFormat,
								followerCount, userLabel)
			}
		}
		holder.followersCountTextView.text = text
	}

	private fun onBindUserRow(holder: UserRowViewHolder, position: Int) {
		val link = items[position]
		// Stored on the holder because holders are reused, so the click listener reports whichever
		// link was bound last.
		holder.link = link

		// title
		holder.titleTextView.text = link.title
		holder.titleTextView.setVerifiedType(link.verifiedType)

		// description
		holder.descriptionTextView.setTextOrGone(link.description)

		// image
		val context = holder.avatarImageView.context
		Load.with(context).circle()
				.placeholder(R.drawable.empty_avatar)
				.load(link.image)
				.into(holder.avatarImageView)
	}

	// load more row
	private inner class LoadingRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.loading_row, parent, false))

	// user entry
	private inner class UserRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_profiles_row, parent, false)) {
		val titleTextView: UsernameTextView by bindView(R.id.item_name)
		val avatarImageView: ImageView by bindView(R.id.item_avatar)
		val descriptionTextView: TextView by bindView(R.id.item_description)

		var link: FeedSectionLink? = null

		init {
			itemView.setOnClickListener {
				link?.let { sectionLink -> onSectionLinkClick?.invoke(sectionLink) }
			}
		}
	}

	// follower count row
	private inner class FollowerCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_profiles_section, parent, false)) {
		/**
		 * These strings are resolved from the row's context. The own-profile singular string is
		 * used as is, and the others serve as format patterns.
		 */
		val myFollowersSingular: String by itemView.context.bindString(R.string.you_have_X_follower)
		val myFollowersPluralFormat: String by itemView.context.bindString(R.string.you_have_X_followers)
		val otherFollowersSingularFormat: String by itemView.context.bindString(R.string.depart_x_has_X_follower)
		val otherFollowersPluralFormat: String by itemView.context.bindString(R.string.x_has_Y_followers)
		val followersCountTextView: TextView by bindView(R.id.topic_profiles_section_title)

	}

	/**
	 * Type ids returned by getItemViewType and matched in onCreateViewHolder and onBindViewHolder.
	 */
	companion object {
		private val TYPE_USER_ROW = 2
		private val TYPE_FOLLOWER_COUNT = 1
		private val TYPE_LOADING_ROW = 0
	}

	init {
		loadingRow.subhead = "loadingRow"
	}
}
