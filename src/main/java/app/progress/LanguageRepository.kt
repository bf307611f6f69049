/*
 * Loads the courses offered for a source language, collapses level variants into one entry per
 * course, and caches the result in settings. A second method fetches a single language row by
 * source and name.
 */
package app.progress

import android.content.Context
import app.model.Language
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class LanguageRepository(private val context: Context) {

    fun getLanguages(sourceLanguage: String): ArrayList<Language> {
        val offers = context.settings().offers
        // The cached list is reused only when it is non-empty and its first entry's source
        // language equals settings.language2.
        if (offers != null && offers.size > 0 && offers[0].sourceLanguage == context.settings().language2) {
            return offers
        }

        // Before anything, populate languages
        val languages = arrayListOf<Language>()
        val langs = arrayListOf<String>()
        context.getDatabase().use {
            select("languages").whereSimple("sourceLanguage == ?", sourceLanguage).parseList(object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val language: Language = Language.fromColumns(columns)
                    // Filter duplicates language from _level in name
                    if (language.courseName.contains("_")) {
                        DebugLog.log(this, "FOLLOW - source: ${language.sourceLanguage} - target: ${language.courseName}")
                        // Remove level
                        language.courseName = LanguageHelper.stripLevelSuffix(language.courseName)
                        if (!langs.contains(language.courseName)) {
                            languages.add(0, language)
                            // Avoid to insert same language again
                            langs.add(language.courseName)
                        }
                    } else if (!langs.contains(language.courseName)) {
                        // No level to strip, add it once
                        languages.add(language)
                        langs.add(language.courseName)
                    }
                    return 1
                }
            })
        }

        // Store languages
        context.settings().offers = languages
        return languages
    }

    fun getLanguage(sourceLang: String, targetLang: String): Language {
        var language = Language()
        context.getDatabase().use {
            // Each matching row overwrites language, so the last match is returned; with no match,
            // the default Language() comes back.
            select("languages").whereSimple("sourceLanguage == ? AND name == ?", sourceLang, targetLang).parseList(object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    language = Language.fromColumns(columns)
                    return 1
                }
            })
        }
        return language
    }

}
