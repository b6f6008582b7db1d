/*
 * Deletes rows whose uid matches the user's uid through the inherited delete, then logs the count
 * with tableName.
 */
package flipboard.service

class UserRowsDeleter(private val user: User, private val tableName: String) : DatabaseHandler() {

    override fun deleteUserRows() {
        val count = delete("uid = ?", arrayOf(user.uid))
        FlipboardManager.log.info("Deleted %d rows for user %s from table %s", count, user, tableName)
    }

}
