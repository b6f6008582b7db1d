/*
 * Builds the SQLite open helper for the users database at schema version 10. On first creation it
 * defines the magazines, accounts, sections and userstate tables. Each upgrade is chosen by the
 * old version alone, and branches do not fall through. So each branch repeats every step its
 * successors take, and all of them end by dropping any boards table. Each invoke call returns a
 * new helper instance.
 */
package flipboard.service

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log

internal class SqLiteOpenHelperProvider(private val flipboardManager: FlipboardManager) : Function0<SQLiteOpenHelper> {

    override fun invoke(): SQLiteOpenHelper {
        val context = flipboardManager.app
        // Shared by onCreate and every upgrade branch so the magazines schema is the same in both
        // paths.
        val magazineDescription = "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)"
        return object : SQLiteOpenHelper(context, "users-v6.db", null, 10) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE $magazineDescription")

                db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")

                db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")

                db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Each branch lists all changes from its version up to 10. For example, old
                // version 5 adds the descriptor columns to sections and accounts, creates
                // magazines and drops boards. Old version 4 does the same but first adds the two
                // metaData columns. Versions below 4 match no branch and leave the schema
                // unchanged.
                when (oldVersion) {
                    4 -> {
                        // SQLite rejects adding a column that already exists, so each ALTER
                        // appears only under versions whose branch adds that column.
                        db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                        Log.mainLog.info("Added metaData BLOBs to accounts and sections")
                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.mainLog.info("Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.mainLog.info("Added descriptor to accounts")
                        // A failure creating magazines is logged and tracked as an unwanted usage
                        // event, but it does not stop the upgrade, so the boards drop still runs.
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS $magazineDescription")
                            Log.mainLog.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.mainLog.error("Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        // Remove the boards table if it's still there
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    5 -> {
                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.mainLog.info("Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.mainLog.info("Added descriptor to accounts")
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS $magazineDescription")
                            Log.mainLog.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.mainLog.error("Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        // Remove the boards table if it's still there
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // From version 6 the sections table is not altered, so only accounts gets a
                    // descriptor column here.
                    6 -> {
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.mainLog.info("Added descriptor to accounts")
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS $magazineDescription")
                            Log.mainLog.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.mainLog.error("Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        // Remove the boards table if it's still there
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Version 7 needs no column changes, only the magazines table and the boards
                    // cleanup.
                    7 -> {
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS $magazineDescription")
                            Log.mainLog.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.mainLog.error("Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        // Remove the boards table if it's still there
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Versions 8 and 9 need only the boards cleanup.
                    8, 9 ->
                        // Remove the boards table if it's still there
                        db.execSQL("DROP TABLE IF EXISTS boards")
                }
            }
        }
    }
}
