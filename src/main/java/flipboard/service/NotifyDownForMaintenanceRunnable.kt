/*
 * When run, shows the maintenance error text in FlipboardManager's shared toast.
 */
package flipboard.service

import flipboard.app.R

internal object NotifyDownForMaintenanceRunnable : Runnable {
    override fun run() {
        val toast = FlipboardManager.instance.toast.get()
        toast.setText(R.string.maintenance_error)
        toast.show()
    }
}
