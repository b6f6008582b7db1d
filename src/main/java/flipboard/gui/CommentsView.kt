/*
 * Shows a feed item's comments in a RecyclerView, with a busy indicator while they load. Callers
 * set item (and optionally section, configService and the comment input) before calling
 * bindComments, which creates the adapter once, registers this view as the item's commentary
 * observer and starts updateCommentary. updateCommentary fetches global commentary off the main
 * thread and hands the result to the adapter on the main thread. Later commentary changes arrive
 * through onCommentaryChanged, which sorts the comments by date and pushes them into the same
 * adapter until the view is detached.
 */
package flipboard.gui

import android.annotation.TargetApi
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import butterknife.bindView

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindView

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.functions.Func2

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    @JvmField
    var configService: ConfigService? = null
    @JvmField
    var section: Section? = null
    /**
     * Must be assigned before bindComments or onDetachedFromWindow runs; reading an unassigned
     * lateinit property throws UninitializedPropertyAccessException.
     */
    lateinit var item: FeedItem
    private var adapter: CommentaryAdapter? = null
    private var commentInput: FLMentionEditText? = null
    /**
     * Set by bindComments and consumed once by the next commentary change, which may scroll and
     * then clears it.
     */
    private var updatePending: Boolean = false
    val list: RecyclerView by bindView(R.id.comments_list)
    val loadingIndicator: FLBusyView by bindView(R.id.busy_view)
    val preview: SocialItemPreview by bindView(R.id.social_card_preview)
    /**
     * The reply scroll in onCommentaryChanged happens only when the comment count is above this;
     * for example, 6 comments scroll and 5 do not.
     */
    private var initialCount: Int = 5
    /**
     * The isInEditMode check keeps the layout preview from reading FlipboardApplication.instance.
     */
    private val layoutManager: LinearLayoutManager =
            if (!isInEditMode && FlipboardApplication.instance.isTablet) {
                FixedLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
            } else {
                LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
            }

    class CommentCacheObject(@JvmField val socialCardItem: FeedItem, @JvmField val comment: CharSequence, @JvmField val itemReplyingTo: FeedItem)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        /**
         * The bound list is only reachable after inflation, so the layout manager is attached here
         * and not in the constructor.
         */
        list.setLayoutManager(this.layoutManager)
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun bindComments(isPendingSocialCard: Boolean, source: String) {
        // The adapter is built only on the first bind, with no items; later binds reuse it.
        if (list.getAdapter() == null) {
            this.adapter = CommentaryAdapter(this, getContext(), this.section, this.item, emptyList(), this.commentInput, source)
            list.setAdapter(this.adapter)
            // Hears the item's commentary change (a comment posted, a like) until detached.
            this.item.addObserver(this)
        }
        this.updatePending = isPendingSocialCard
        updateCommentary(source)
    }

    fun updateCommentary(source: String) {
        FlapClient.globalCommentary(this.item).subscribeOnIo().map { items ->
            // The first result is always kept; the others only when they carry both item and commentary
            items.orEmpty().filterIndexed { index, result -> index == 0 || (result.item != null && result.commentary != null) }
        }.observeOnMain().doOnSubscribe(object : Action0 {
            override fun call() {
                loadingIndicator.setVisibility(View.VISIBLE)
            }
        }).subscribe(object : ObserverAdapter<List<CommentaryResult.Item>>() {
            override fun onNext(items: List<CommentaryResult.Item>) {
                loadingIndicator.setVisibility(View.GONE)
                // Covers updateCommentary being called before any bind; otherwise the existing
                // adapter is updated in place.
                if (adapter == null) {
                    adapter = CommentaryAdapter(this@CommentsView, getContext(), section, item, items, commentInput, source)
                } else {
                    adapter?.let { commentaryAdapter ->
                        commentaryAdapter.feedItem = item
                        commentaryAdapter.items = items
                        commentaryAdapter.commentInput = commentInput
                        commentaryAdapter.source = source
                        commentaryAdapter.notifyDataSetChanged()
                    }
                }
                list.setAdapter(adapter)
            }

            // A failed fetch only hides the indicator, and whatever the list already shows stays.
            override fun onError(e: Throwable) {
                loadingIndicator.setVisibility(View.GONE)
            }
        })
    }

    override fun onCommentaryChanged(item: FeedItem) {
        val commentaryAdapter = this.adapter
        if (commentaryAdapter != null) {
            // The item itself comes first, followed by its cross posts, so comments from all of
            // them are merged into one list.
            val crossPosts = ArrayList<FeedItem>()
            crossPosts.add(item)
            val crossPost = item.crossPosts
            if (crossPost != null) {
                crossPosts.addAll(crossPost)
            }
            // When the adapter's item shows a caption, only comments created at or after that
            // item's date are kept; otherwise the bound is 0, which keeps every comment dated 0 or
            // later.
            val captionStartDate = if (!commentaryAdapter.feedItem.hideCaptionInAttribution && !commentaryAdapter.feedItem.plainText.isNullOrEmpty()) commentaryAdapter.feedItem.dateCreated else 0L
            Observable.from(crossPosts).subscribeOnIo().flatMap(Func1<FeedItem, Observable<Commentary>> { post ->
                Observable.from(post.commentary.commentary)
            }).filter(Func1<Commentary, Boolean> { commentary ->
                commentary.dateCreated >= captionStartDate
            }).toSortedList(object : Func2<Commentary, Commentary, Int> {
                // Compares by the sign of the Long difference instead of converting it to Int, so
                // large gaps cannot overflow. Dates 100 and 200 give -1, putting 100 first; with
                // newestCommentsFirst the result becomes 1 and 200 comes first.
                override fun call(commentary: Commentary, otherCommentary: Commentary): Int {
                    val dateDifference = commentary.dateCreated - otherCommentary.dateCreated
                    // Read on every comparison. A missing config means oldest-first.
                    val configService = configService
                    val descending = configService != null && configService.newestCommentsFirst
                    return (if (dateDifference > 0L) 1 else if (dateDifference == 0L) 0 else -1) * if (descending) -1 else 1
                }
            }).observeOnMain().doOnNext(object : Action1<List<Commentary>> {
                override fun call(comments: List<Commentary>) {
                    // The list shows the comments gathered here.
                    commentaryAdapter.comments = comments
                    commentaryAdapter.notifyDataSetChanged()
                    if (updatePending) {
                        val id = commentInput?.itemReplyingTo?.id
                        // Scroll to the newest reply when the user was replying to this item
                        if (id.equals(item.id) && item.commentary.commentCount > initialCount) {
                            // Uses the comment count as the adapter position; for example, 8
                            // comments scroll to position 8.
                            list.scrollToPosition(item.commentary.commentCount)
                        }
                        // Cleared so that later commentary changes do not scroll again.
                        updatePending = false
                    }
                }
            }).doOnTerminate(object : Action0 {
                override fun call() {
                    loadingIndicator.setVisibility(View.GONE)
                }
            }).bindView(this).subscribe(ObserverAdapter<List<Commentary>>())
            // Runs right away, without waiting for the sorted comments above.
            commentaryAdapter.headerHolder?.refreshSocialStats()
        }
    }

    override fun onDetachedFromWindow() {
        // Undoes the registration made in bindComments, so a detached view stops receiving
        // commentary changes.
        this.item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * The new input reaches the adapter only on the next adapter creation or on the next
     * updateCommentary result.
     */
    fun setCommentInput(commentInput: FLMentionEditText?) {
        this.commentInput = commentInput
    }

    companion object {
        @JvmStatic
        var commentCache: CommentCacheObject? = null
    }
}
