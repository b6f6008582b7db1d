package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * A page box that asks the user to do something (create an account, find friends, complete the
 * profile, add a service): its title.
 */
class EducationModuleView(context: Context) : GenericSectionItemView(context, null as AttributeSet?)
