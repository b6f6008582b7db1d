package flipboard.gui.section.item

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.FLViewGroup
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.audio.FLAudioManager

/**
 * The view of an audio item: the post card's views (the title without markup, the publisher) and a
 * play/pause control over the attribution that plays the item's audio through [FLAudioManager]. An
 * item with no audio has no control.
 */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemPhone(context, attrs) {
    private val playButton: Button by bindView(R.id.audio_play_button)
    private var audioUrl: String? = null

    /** Whether the view shows its flipping (full page) controls; it has none of its own. */
    fun setFlippingUI(flippingUI: Boolean) {
    }

    override fun bindItem(section: Section, feedItem: FeedItem) {
        super.bindItem(section, feedItem)
        audioUrl = feedItem.audioURL
        // A gone button takes no clicks, so an item without audio never reaches playOrPause.
        playButton.visibility = if (audioUrl != null) View.VISIBLE else View.GONE
        playButton.setOnClickListener { playOrPause() }
        // The label follows the shared manager, so a view bound to the item already playing shows
        // pause.
        updateControl()
    }

    /** Pauses or resumes this item's audio, or stops any other and plays this one on a new manager. */
    private fun playOrPause() {
        val audio = FLAudioManager.instance
        // Matching by URL lets any view of the playing item pause or resume the one shared player.
        if (audio != null && audio.url == audioUrl) {
            if (audio.isPaused) audio.resume() else audio.pause()
        } else {
            // The previous manager is stopped before it is replaced; after that nothing here
            // reaches it.
            audio?.stop()
            // The callback refreshes this view's label and the toolbar's menu state.
            FLAudioManager.instance = FLAudioManager(MediaPlayer(), audioUrl, { updateControl(); FLToolbar.updateMenuState() }).also { it.start() }
            // Updated at once so the label reads pause before the first callback.
            updateControl()
        }
    }

    /** The control offers to pause while this item's audio plays (or opens), else to play. */
    private fun updateControl() {
        val audio = FLAudioManager.instance
        playButton.setText(if (audio != null && audio.url == audioUrl && !audio.isPaused) R.string.audio_pause else R.string.audio_play)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measured after super so measuredWidth and measuredHeight already hold this view's size.
        FLViewGroup.measureChildView(playButton, View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val gap = resources.getDimensionPixelSize(R.dimen.text_suffix_margin)
        // The button's bottom sits a gap above the attribution, which sits a gap above the bottom:
        // height 800, gap 8, attribution 40 puts it at 744.
        FLViewGroup.layoutChildFromBottom(playButton, bottom - top - gap - FLViewGroup.getChildHeight(attributionView) - gap, gap, right - left - gap, Gravity.LEFT)
    }
}
