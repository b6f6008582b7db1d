/*
 * Runnable that calls FlipboardManager's removeUserCompletely for the given user.
 */
package flipboard.service

internal class UserRemovalTask(private val user: User): Runnable {

    override fun run() {
        FlipboardManager.instance.removeUserCompletely(user)
    }

}
