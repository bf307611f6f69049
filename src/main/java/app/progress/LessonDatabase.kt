/*
 * Opens "jalranix.sqlite" at schema version 1 through Anko's ManagedSQLiteOpenHelper, with
 * getOrCreate handing out one shared instance per process.
 */
package app.progress

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import android.content.Context

class LessonDatabase(private var context: Context) :
    ManagedSQLiteOpenHelper(context, "jalranix.sqlite", null, 1) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: LessonDatabase? = null

        @Synchronized
        fun getOrCreate(ctx: Context): LessonDatabase {
            // @Synchronized makes the null check and creation atomic, so concurrent first calls
            // build only one helper.
            if (instance == null) {
                // Holding the application Context keeps the static instance from pinning an
                // Activity.
                instance = LessonDatabase(ctx.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(database: SQLiteDatabase?) {
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
