/*
 * Creates a new ContentDrawerHandler on every invocation, bound to the manager's application
 * context.
 */
package flipboard.service

import android.content.Context

object ContentDrawerProvider : Function0<ContentDrawerHandler> {
    override fun invoke(): ContentDrawerHandler {
        val context: Context = FlipboardManager.instance.app
        return ContentDrawerHandler(context)
    }
}
