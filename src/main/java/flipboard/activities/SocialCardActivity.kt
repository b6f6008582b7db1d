/*
 * Shows one item of a section with its comments and lets the user post a new one. onCreate reads
 * the section and item ids, builds a default section when the user has none with that id, and
 * calls show once showItemOnceFetched finds the item. show wires the item and section into the
 * CommentsView and hooks the send button to send, which posts the stripped text and clears the
 * field only after the server answers.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.FeedItem
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActivityUtil
import flipboard.util.bindActivity

/**
 * The social card: an item (extra_current_item) of a section (extra_section_id) with its comments,
 * and the field to add a comment. The section's items are fetched when the item is not among them.
 */
class SocialCardActivity : FlipboardActivity() {
    private lateinit var commentsView: CommentsView
    private lateinit var commentInput: FLMentionEditText
    private var navFrom = "social_card"

    override fun getPageName() = "social_card"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.social_card)
        commentsView = findViewById(R.id.comments_view)
        commentInput = findViewById(R.id.comment_input)
        // A missing extra keeps "social_card" as the source passed on when opening the item and
        // binding comments.
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        // Without a section id there is nothing to look up, so the screen closes at once.
        val sectionId = intent.getStringExtra("extra_section_id") ?: return finish()
        val itemId = intent.getStringExtra("extra_current_item")
        val section = FlipboardManager.instance.user.findSection(sectionId)
                ?: Section(sectionId, Section.DEFAULT_TYPE, null, "flipboard", null, false)
        showItemOnceFetched(section, { it.findItemById(itemId) }) { show(section, it) }
    }

    private fun show(section: Section, item: FeedItem) {
        commentsView.item = item
        commentsView.section = section
        commentsView.preview.setItem(item)
        // Tapping the preview opens the full item with the same section and source.
        commentsView.setPreviewClickListener(View.OnClickListener { ActivityUtil.openItem(this, item, section, navFrom) })
        commentsView.setCommentInput(commentInput)
        commentsView.bindComments(false, navFrom)
        findViewById<View>(R.id.comment_send).setOnClickListener { send(item) }
    }

    /** Posts the typed comment; the list shows it once the server has it. */
    private fun send(item: FeedItem) {
        val text = commentInput.strippedText
        // Blank input sends nothing and leaves the field as it is.
        if (text.isEmpty()) return
        commentInput.itemReplyingTo = item
        // The reply is observed on the main thread, where the field is cleared or the toast shown.
        FlapClient.postComment(item, text).observeOnMain().bindActivity(this).subscribe(object : ObserverAdapter<CommentaryObject>() {
            override fun onNext(t: CommentaryObject) {
                // The text is cleared only on success, so after an error the typed comment stays
                // to be sent again.
                commentInput.setText(null)
            }

            override fun onError(e: Throwable) {
                // The error's own message is shown as is; it may be null.
                Toast.makeText(this@SocialCardActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        /**
         * The intent carries ids only; onCreate finds the section and item again from them.
         */
        fun newIntent(context: Context, item: FeedItem, section: Section, navFrom: String?): Intent =
                Intent(context, SocialCardActivity::class.java)
                        .putExtra("extra_current_item", item.id)
                        .putExtra("extra_section_id", section.sectionId)
                        .putExtra("extra_nav_from", navFrom)
    }
}
