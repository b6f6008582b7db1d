/*
 * When run, logs the current user out, passing null to logOut.
 */
package flipboard.service

internal val NotifyResetUserRunnable = Runnable {
    FlipboardManager.instance.logOut(null)
}
