package flipboard.gui.board

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * The home carousel's last page: make a magazine of one's own, or a board on one of the user's
 * topics. A tap hands the choice to [onCreateBoard]. As the page comes in ([setProgress]) it grows
 * from [scale] and rises from [offsetY].
 */
class BoardCreatorPresenter(private val activity: FlipboardActivity, private val onCreateBoard: (TopicInfo?) -> Unit) {
    /** The smallest size of the page, while it is off screen. */
    var scale = MIN_SCALE
        private set

    /** How far below its place the page is, while it is off screen. */
    var offsetY = 0f
        private set

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply {
            id = R.id.creator_custom_magazine
            setText(R.string.create_magazine)
            // The custom entry is a TopicInfo with its own id, which sets it apart from the topic
            // entries.
            setOnClickListener { onCreateBoard(BoardsRecyclerView.CustomBoardInfo()) }
        })
        // One entry for each topic among the user's sections, in their order. The list is read
        // once, when the presenter is built.
        FlipboardManager.instance.user.sections.filter { it.isTopic }.forEach { section ->
            addView(TextView(activity).apply {
                // Falls back to the section id when there is no title.
                text = section.displayTitle ?: section.sectionId
                setOnClickListener {
                    onCreateBoard(TopicInfo(section.sectionId).apply {
                        title = section.displayTitle.orEmpty()
                        service = section.tocSection.service
                        topic = true
                    })
                }
            })
        }
    }

    /** [progress] 0 while the page is off screen, 1 when it shows. */
    fun setProgress(progress: Float) {
        // Example: progress 0.5 gives scale 0.8 + 0.2 × 0.5 = 0.9.
        scale = MIN_SCALE + (1f - MIN_SCALE) * progress
        // Example: progress 0.5 on a 400 px page gives 50 px. Before layout the height is 0, so
        // there is no offset.
        offsetY = (1f - progress) * view.height / 4f
        view.scaleX = scale
        view.scaleY = scale
        view.translationY = offsetY
    }

    companion object {
        private const val MIN_SCALE = 0.8f

        /** The creator page was shown. */
        @JvmStatic
        fun trackPageImpression() {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "board_creation").submit()
        }
    }
}
