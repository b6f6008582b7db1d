/*
 * Supplies the application singleton, reading it afresh each time it is invoked.
 */
package flipboard.service

import flipboard.app.FlipboardApplication

object AppProvider : Function0<FlipboardApplication> {
    override fun invoke(): FlipboardApplication {
        return FlipboardApplication.instance
    }
}
