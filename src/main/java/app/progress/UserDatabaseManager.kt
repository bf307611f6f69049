/*
 * Manages the on-device SQLite file jalranix.sqlite that ships in the app assets. ensureDatabase
 * copies the asset only when the file is missing. resetDatabase replaces the file with a fresh
 * copy while keeping the user's progress: it reads users and user_units into the two in-memory
 * lists, deletes and recopies the file, then inserts the rows back. Those lists are the state
 * shared between the steps, so retrieveUsers must run before deleteUserDatabase.
 */
package app.progress

import android.content.Context
import app.model.UnitViewStats
import app.model.UserAccount
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class UserDatabaseManager(private val context: Context) {

    /**
     * These lists hold rows between retrieveUsers and reinjectProgression and are cleared at the
     * start of each retrieve.
     */
    private val users = arrayListOf<UserAccount>()
    private val userUnits = arrayListOf<UnitViewStats>()

    private fun copyDatabase(): Boolean {
        try {
            DebugLog.log(this, "FOLLOW - copying new database")
            val outFile = context.getDatabasePath("jalranix.sqlite")
            val dbDirectory = context.getDatabasePath("jalranix.sqlite").parent
            // The parent directory is created with a single mkdir if it is absent. The asset
            // stream is then written over the database path, replacing any existing file, and an
            // IOException is logged and reported as false.
            val saveDatabase = File(dbDirectory)
            if (!saveDatabase.exists())
                saveDatabase.mkdir()
            FileOutputStream(outFile).use { fileOutputStream ->
                context.assets.open("jalranix.sqlite").use {
                    it.copyTo(fileOutputStream)
                }
            }
            DebugLog.log(this, "FOLLOW - Database copied")
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            DebugLog.log(this, "FOLLOW - Database copy error : $e")
            return false
        }
    }

    private fun deleteUserDatabase(): Boolean {
        DebugLog.log(this, "FOLLOW - deleting database")
        context.database().close()
        context.deleteDatabase("jalranix.sqlite")
        DebugLog.log(this, "FOLLOW - database deleted")
        return true
    }

    private fun databaseExists(): Boolean {
        if (context.getDatabasePath("jalranix.sqlite").exists()) {
            DebugLog.log(this, "FOLLOW - Database exists.")
            return true
        }
        DebugLog.log(this, "FOLLOW - Database doesn't exist.")
        return false
    }

    private fun reinjectProgression() {
        // Reinject user progression
        DebugLog.log(this, "FOLLOW - reinject user progression")
        // Nothing is reinserted when no users were read; in that case no units were read either.
        if (users.size > 0) {
            UserRepository(context).insertUsers(users)
            UserUnitRepository(context).addUserUnits(userUnits)
        }
        DebugLog.log(this, "FOLLOW - user progression reinjected")
    }

    private fun retrieveUsers() {
        DebugLog.log(this, "FOLLOW - retrieving users")
        users.clear()
        userUnits.clear()
        context.database().use {
            select("users", "*").parseList(object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val user: UserAccount = UserAccount.factory.create(columns)
                    users.add(user)
                    return 1
                }
            })
        }
        // user_units is read only when at least one user row exists.
        if (users.size > 0) {
            context.database().use {
                select("user_units", "*").parseList(object : MapRowParser<Int> {
                    override fun parseRow(columns: Map<String, Any?>): Int {
                        val userUnit: UnitViewStats = UnitViewStats.factory.create(columns)
                        userUnits.add(userUnit)
                        return 1
                    }
                })
            }
        }
        DebugLog.log(this, "FOLLOW - user progression retrieved")
    }

    fun ensureDatabase() {
        // When the file already exists, nothing happens; after a fresh copy, the helper is closed.
        if (!databaseExists()) {
            copyDatabase()
            context.database().close()
        }
    }

    fun resetDatabase() {
        // Order matters here: progress is read from the old file, the file is deleted and replaced
        // by the asset copy, and progress is inserted into the new one. The result of copyDatabase
        // is not checked.
        retrieveUsers()
        deleteUserDatabase()
        copyDatabase()
        reinjectProgression()
    }

}
