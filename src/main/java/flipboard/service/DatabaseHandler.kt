package flipboard.service

import android.database.sqlite.SQLiteDatabase

/**
 * Work on one table of the users database; [handle] hands it the database and the table.
 */
abstract class DatabaseHandler {
    private lateinit var db: SQLiteDatabase
    private lateinit var table: String

    abstract fun deleteUserRows()

    fun handle(db: SQLiteDatabase, table: String) {
        this.db = db
        this.table = table
        // db and table must be set before deleteUserRows, since delete() reads both; calling
        // delete() before handle() throws on the uninitialized lateinit.
        deleteUserRows()
    }

    /** Deletes the rows that match [where] (with ? for each of [args]); returns how many. */
    fun delete(where: String, args: Array<String>): Int = db.delete(table, where, args)
}
