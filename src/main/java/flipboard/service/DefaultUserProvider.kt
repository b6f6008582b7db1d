/*
 * Builds the default User from the stored uid, or user id "0" when none is stored; udid is only
 * printed.
 */
package flipboard.service

object DefaultUserProvider : Function0<User> {

    override fun invoke(): User {
        val uid = FlipboardManager.uidPreferences.getString("uid", null)
        val udid = FlipboardManager.uidPreferences.getString("udid", null)
        val message = "Uid is $uid, udid is $udid"
        println(message)
        return User(uid ?: "0")
    }
}
