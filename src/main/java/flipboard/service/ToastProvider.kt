/*
 * Creates a new FLToast bound to the application on every call.
 */
package flipboard.service

import flipboard.gui.FLToast

internal object ToastProvider : Function0<FLToast> {
    override fun invoke(): FLToast {
        return FLToast(FlipboardManager.instance.app)
    }
}
