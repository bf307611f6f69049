/*
 * Supplies course levels from the levels table and keeps the current one cached in settings.
 * getCurrentLevel checks the cached level against the user's current index and language. On a
 * mismatch it calls fetchLevel and saves the result. fetchLevel falls back to level 1 when a
 * lookup finds nothing, and getLevelsForExperience lists levels for the current language pair.
 */
package app.progress

import android.content.Context
import app.model.CourseRecord
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class LevelRepository(private var context: Context) {

    fun getCurrentLevel(): CourseRecord {
        val user = getSettings(context).userAccount
        val effLang = getSettings(context).currentLanguage

        DebugLog.log(this, "FOLLOW - get current level" +
                " - cur user cur level " + user.curLevelIndex +
                " - curLanguageSystem " + effLang.sourceLanguage + " - " + effLang.courseName)

        // Indexes above 1000 skip both the cache and the database and yield a fresh CourseRecord.
        if (user.curLevelIndex > 1000) return CourseRecord()

        val lev = getSettings(context).currentLevel
        if (lev != null) {
            DebugLog.log(this, "FOLLOW - current level is in memory" +
                    " - " + lev.sourceLanguage + " - " + lev.targetLanguage + " - " + lev.levelIndex)
            // The cached level is reused only if index, source language and target language all
            // match. The target is compared with the course name, because that is the value
            // fetchLevel is queried with.
            if (lev.levelIndex == user.curLevelIndex
                && lev.sourceLanguage == effLang.sourceLanguage
                && lev.targetLanguage == effLang.courseName
            ) return lev
        }

        val newLevel = fetchLevel(effLang.sourceLanguage, effLang.courseName, user.curLevelIndex)
        DebugLog.log(this, "FOLLOW - current level is NOT in memory" +
                " - level fetched: " + newLevel.sourceLanguage + " - " + newLevel.targetLanguage +
                " - " + newLevel.levelIndex)
        // Saving here lets a repeated call with unchanged settings be answered from memory.
        getSettings(context).saveCurrentLevel(newLevel)
        return newLevel
    }

    fun fetchLevel(sourceLang: String, targetLang: String, levelIndex: Int): CourseRecord {
        var level = CourseRecord()
        context.getDatabase().use {
            select("levels")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND levelIndex == ?",
                    sourceLang, targetLang, levelIndex.toString()
                )
                .exec {
                    // If several rows match, each one overwrites level, so the last row read is
                    // returned.
                    parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            level = CourseRecord.fromRow(columns)
                            return 1
                        }
                    })
                }
        }

        // Fall back to the first level when the requested one was not found
        if (level.levelIndex == 0 && levelIndex != 1) {
            // A result still at index 0 counts as not found. Example: a missing index 7 triggers a
            // second query for index 1. The levelIndex != 1 test stops recursion there, so a
            // missing level 1 returns whatever that query left.
            return fetchLevel(sourceLang, targetLang, 1)
        }

        return level
    }

    fun getLevelsForExperience(langExperience: String): ArrayList<CourseRecord> {
        val effLang = getSettings(context).currentLanguage
        val levels = ArrayList<CourseRecord>()
        var levIndexLastSeen = 0

        context.getDatabase().use {
            select("levels")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ?",
                    effLang.sourceLanguage, effLang.courseName
                )
                .orderBy("levelIndex")
                .exec {
                    parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            val level = CourseRecord.fromRow(columns)

                            // Only consecutive levels starting at 1 are collected
                            if (langExperience == "beginner") {
                                val levToCompare = level.levelIndex
                                // Example: stored indexes 1, 2, 4, 5 give levels 1 and 2, because
                                // 4 is not 3 and levIndexLastSeen stays 2. A repeated index is
                                // also dropped. Any langExperience other than beginner returns an
                                // empty list.
                                if (levToCompare == levIndexLastSeen + 1) {
                                    levels.add(level)
                                    levIndexLastSeen = level.levelIndex
                                }
                            }

                            return 1
                        }
                    })
                }
        }

        return levels
    }
}
