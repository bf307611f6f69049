/*
 * Looks up one row of article content from the lesson database: an anecdote lesson or a city
 * entry, selected by target language, source language and level. Both methods strip level suffixes
 * from the target language and run a parameterized select inside the database's use block. Each
 * parsed row overwrites a local result, so when several rows match the last one wins. When none
 * match, a default-constructed Lesson or City is returned rather than null.
 */
package app.progress

import android.content.Context
import app.model.City
import app.model.Lesson
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class ArticleRepository(private val context: Context) {

    fun findAnecdote(level: Int, isTrue: Boolean, sourceLang: String, targetLang: String): Lesson {
        var result = Lesson()
        // The flag becomes the positionInLevel filter: findAnecdote(3, false, ...) queries level
        // "3" and positionInLevel "2".
        val trueOrFalse = if (isTrue) 1 else 2
        // Articles are stored under the base language, without the "_int" / "_adv" / "_pro" suffix
        val prepared = if (targetLang.contains("_int") || targetLang.contains("_adv") || targetLang.contains("_pro")) {
            // Every occurrence of each suffix is removed, so "spanish_adv" becomes "spanish".
            targetLang.replace("_int", "").replace("_adv", "").replace("_pro", "")
        } else {
            targetLang
        }
        this.context.getDatabase().use {
            val query = select("articles_anecdote")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND level == ? AND positionInLevel == ?",
                    prepared, sourceLang, level.toString(), trueOrFalse.toString()
                )
            val cursor = query.doExec()
            try {
                // The list that parseList returns is discarded; the parser only fills result as a
                // side effect.
                cursor.parseList(object : MapRowParser<Lesson> {
                    override fun parseRow(columns: Map<String, Any?>): Lesson {
                        result = Lesson.fromColumns(columns)
                        return result
                    }
                })
            } finally {
                // Closing in finally releases the cursor even when a row fails to parse.
                try {
                    cursor.close()
                } catch (e: Exception) {
                    // close failures are ignored
                }
            }
        }
        // Stays the empty Lesson() when no row matched the four filters.
        return result
    }

    fun findCity(level: Int, sourceLang: String, targetLang: String): City {
        var result = City()
        // The level suffixes are stripped wherever they occur, e.g. "german_pro" becomes "german".
        val prepared = if (targetLang.contains("_int") || targetLang.contains("_adv") || targetLang.contains("_pro")) {
            targetLang.replace("_int", "").replace("_adv", "").replace("_pro", "")
        } else {
            targetLang
        }
        this.context.getDatabase().use {
            // Unlike findAnecdote there is no positionInLevel filter, so every city row of the
            // level matches and the last one parsed is returned.
            val query = select("articles_city")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND level == ? ",
                    prepared,
                    sourceLang,
                    level.toString()
                )
            val cursor = query.doExec()
            try {
                cursor.parseList(object : MapRowParser<City> {
                    override fun parseRow(columns: Map<String, Any?>): City {
                        result = City.fromColumns(columns)
                        return result
                    }
                })
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                    // close failures are ignored
                }
            }
        }
        return result
    }
}
