package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a status update: the post view, which shows the status's text (the item's plain
 * text, in the excerpt's place) and its author (the attribution), with its image when it has one.
 */
class StatusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemPhone(context, attrs) {}
