/*
 * Feeds a RecyclerView one header row followed by one row per comment. Setting items flattens the
 * commentary of every item, sorts it by creation time and hands it to comments, whose setter keeps
 * only entries of type "comment". The header holder is kept when it is created, so a failed like
 * can refresh it. A like toggle or a flag goes to FlapClient and, on success, asks commentsView to
 * fetch the commentary again.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Load
import flipboard.util.TimeUtil

/**
 * The rows of [CommentsView]: the item's header ([CommentHeaderHolder]), then its comments oldest
 * first. A comment's flag link reports it; the header's like link likes or unlikes the item.
 */
class CommentaryAdapter(private val commentsView: CommentsView, private val context: Context, private val section: Section?,
                        var feedItem: FeedItem, items: List<CommentaryResult.Item>, var commentInput: FLMentionEditText?,
                        var source: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentHeaderHolder.OnLikeToggle {

    /**
     * Set when the header view holder is created and null until then, so the onError refresh is
     * skipped if no header exists yet.
     */
    var headerHolder: CommentHeaderHolder? = null

    /** The commentary of the item and its cross posts; the comments shown are taken from it. */
    var items: List<CommentaryResult.Item> = items
        set(value) {
            field = value
            // Example: one item with dateCreated 30 and 10 and another with 20 give the order 10,
            // 20, 30, and the comments setter then drops the non-comment types.
            comments = value.flatMap { it.commentary }.sortedBy { it.dateCreated }
        }

    /** The comments shown under the header (likes and shares in the list are left out). */
    var comments: List<Commentary> = emptyList()
        set(value) {
            field = value.filter { it.type == "comment" }
        }

    init {
        // A property initializer writes the backing field without calling the setter, so this
        // assignment is what fills comments at construction; without it the list would show only
        // the header.
        this.items = items
    }

    /**
     * The header takes position 0, so comment i sits at position i + 1; three comments give four
     * rows.
     */
    override fun getItemCount() = 1 + comments.size

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_COMMENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            CommentHeaderHolder(this, inflater.inflate(R.layout.comment_header, parent, false)).also { headerHolder = it }
        } else {
            CommentHolder(inflater.inflate(R.layout.comment_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentHeaderHolder) {
            holder.bind(section, feedItem)
        } else if (holder is CommentHolder) {
            // Subtracts one for the header row, matching getItemCount.
            holder.bind(comments[position - 1])
        }
    }

    /** Likes the item, or unlikes it when the user already likes it, then shows the new count. */
    override fun onToggle(activity: FlipboardActivity) {
        // With no section or no social id, the toggle is dropped without a request.
        val section = section ?: return
        val socialId = feedItem.socialId ?: return
        // Requests the opposite of the item's current liked state.
        FlapClient.toggleLikeOnFlipboard(feedItem, feedItem, section, socialId, !feedItem.isLiked(), source).observeOnMain()
                .subscribe(object : ObserverAdapter<Any>() {
                    override fun onNext(t: Any) {
                        commentsView.updateCommentary(source)
                    }

                    override fun onError(e: Throwable) {
                        // On failure, only the header's stats are redrawn from the item; the list
                        // is not fetched again.
                        headerHolder?.refreshSocialStats()
                    }
                })
    }

    /** Reports [comment] to the server; the list is fetched again without it. */
    private fun flag(comment: Commentary) {
        val section = section ?: return
        val commentId = comment.id ?: return
        // Sends the fixed reason "inappropriate"; a comment without an id is never reported.
        FlapClient.flagComment(section, feedItem, commentId, "inappropriate").observeOnMain()
                .subscribe(object : ObserverAdapter<Any>() {
                    override fun onNext(t: Any) {
                        Toast.makeText(context, R.string.comment_flagged, Toast.LENGTH_SHORT).show()
                        commentsView.updateCommentary(source)
                    }
                })
    }

    private inner class CommentHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView by bindView(R.id.comment_avatar)
        val author: TextView by bindView(R.id.comment_author)
        val text: TextView by bindView(R.id.comment_text)
        val time: TextView by bindView(R.id.comment_time)
        val flag: TextView by bindView(R.id.comment_flag)

        fun bind(comment: Commentary) {
            author.text = comment.authorDisplayName
            text.text = comment.text
            // dateCreated is multiplied by 1000, so it is read as seconds and passed on in
            // milliseconds.
            time.text = TimeUtil.formatRelativeTime(context, comment.dateCreated * 1000L, true)
            Load.with(context).load(comment.authorImage?.smallestUrl).circleCrop().placeholder(R.drawable.empty_avatar).into(avatar)
            flag.setOnClickListener { flag(comment) }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_COMMENT = 1
    }
}
