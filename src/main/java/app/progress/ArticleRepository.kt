package app.progress

import android.content.Context
import app.model.City
import app.model.Lesson
import q8.c_2
import q8.e_2
import q8.k_2

class ArticleRepository(private val context: Context) {

    /**
     * Returns an empty Lesson when no row matches. isTrue selects positionInLevel 1 for true and 2
     * for false.
     */
    fun findAnecdote(level: Int, isTrue: Boolean, sourceLang: String, targetLang: String): Lesson {
        var result = Lesson()
        val trueOrFalse = if (isTrue) 1 else 2
        // Articles are stored under the base language, without the "_adv" / "_pro" suffix
        val prepared = if (targetLang.contains("_adv") || targetLang.contains("_pro")) {
            targetLang.replace("_adv", "").replace("_pro", "")
        } else {
            targetLang
        }
        this.context.getDatabase().use {
            val query = c_2.d(this, "articles_anecdote")
                .i(
                    "targetLanguage == ? AND sourceLanguage == ? AND level == ? AND positionInLevel == ?",
                    prepared, sourceLang, level.toString(), trueOrFalse.toString()
                )
            val cursor = query.b()
            try {
                k_2.b(cursor, object : e_2<Lesson> {
                    override fun a(columns: Map<String, Any?>): Lesson {
                        // Each callback run overwrites result, so only the last row seen is
                        // returned.
                        result = Lesson.factory.fromValues(columns)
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

    /**
     * Same lookup as findAnecdote but without a positionInLevel filter. An empty City comes back
     * when nothing matches.
     */
    fun findCity(level: Int, sourceLang: String, targetLang: String): City {
        var result = City()
        // Both suffixes are stripped wherever they occur, e.g. "german_pro" becomes "german".
        val prepared = if (targetLang.contains("_adv") || targetLang.contains("_pro")) {
            targetLang.replace("_adv", "").replace("_pro", "")
        } else {
            targetLang
        }
        this.context.getDatabase().use {
            val query = c_2.d(this, "articles_city")
                .i(
                    "targetLanguage == ? AND sourceLanguage == ? AND level == ? ",
                    prepared,
                    sourceLang,
                    level.toString()
                )
            val cursor = query.b()
            try {
                k_2.b(cursor, object : e_2<City> {
                    override fun a(columns: Map<String, Any?>): City {
                        // As in findAnecdote, a later row replaces an earlier one.
                        result = City.factory.fromValues(columns)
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
