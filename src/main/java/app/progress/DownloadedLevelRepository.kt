/*
 * Records in the levels_downloaded table which level indexes have been downloaded for a source and
 * target language pair, and in what state. Each method opens the database through
 * context.getDatabase().use. Query results come back by side effect: the row parser assigns to a
 * local variable that the method returns once the query ends, so the parser's own return value is
 * ignored.
 */
package app.progress

import android.content.Context
import app.model.DownloadRecord
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

class DownloadedLevelRepository(private var context: Context) {

    /**
     * Returns 0 when no row matches the language pair, because levelIndex is only changed inside
     * the parser. Example: stored indexes 1, 2 and 5 give 5.
     */
    fun getHighestDownloadedLevelIndex(sourceLang: String, targetLang: String): Int {
        var levelIndex = 0

        context.getDatabase().use {
            select("levels_downloaded", "levelIndex")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ?",
                    sourceLang, targetLang
                )
                .orderBy("levelIndex", SqlOrderDirection.ASC)
                .exec {
                    parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            // Rows are ascending, so the last one read is the highest
                            levelIndex = (columns.getValue("levelIndex") as Long).toInt()
                            return 1
                        }
                    })
                }
        }

        DebugLog.log(this, "FOLLOW - getIndexOfHighestDownloadedLevel - levelIndex " + levelIndex + " - sourceLang " + sourceLang + " - targetlang " + targetLang)
        return levelIndex
    }

    fun getDownloadedLevel(sourceLang: String, targetLang: String, levelIndex: Int): DownloadRecord? {
        var dbDownLevel: DownloadRecord? = null

        // limit(1) keeps the cursor to at most one row, which parseOpt needs. With no match,
        // dbDownLevel stays null and null is returned.
        context.getDatabase().use {
            select("levels_downloaded")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND levelIndex == ?",
                    sourceLang, targetLang, levelIndex.toString()
                )
                .limit(1)
                .exec {
                    parseOpt(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            dbDownLevel = DownloadRecord.fromRow(columns)
                            return 1
                        }
                    })
                }
        }

        return dbDownLevel
    }

    fun insertDownloadedLevel(
        sourceLang: String,
        targetLang: String,
        levelIndex: Int,
        downloadState: String
    ) {
        DebugLog.log(this, "FOLLOW - inserting level in DB table levels_downloaded" +
                " - sourceLang: " + sourceLang + " - targetLang " + targetLang +
                " - levelIndex " + levelIndex + " - downloadState " + downloadState)

        // Adds a new row on each call; nothing here checks whether the same language pair and
        // index are already present.
        context.getDatabase().use {
            insert(
                "levels_downloaded",
                "sourceLanguage" to sourceLang,
                "targetLanguage" to targetLang,
                "levelIndex" to levelIndex,
                "downloadState" to downloadState
            )
        }
    }
}
