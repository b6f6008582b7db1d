package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.app.R

/**
 * A person's or section's name, followed by the verified badge when it has a verified type.
 */
class UsernameTextView : FLTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setVerifiedType(verifiedType: String?) {
        // A null or empty type clears the end drawable; any other value shows the badge after the
        // name.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, if (verifiedType.isNullOrEmpty()) 0 else R.drawable.verified_badge, 0)
    }
}
