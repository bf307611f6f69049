/*
 * Describes a course by source language and course name, deriving two-letter language codes from
 * both through toLanguageCode and joining them into courseCode. The level flags test the raw
 * course name for suffixes.
 */
package app.model

import java.util.Locale

class Language {
    var id = 0
    var sourceLanguage = ""
    var courseName = ""
    var label = ""

    /**
     * The test is case-sensitive, unlike toLanguageCode, which lowercases first, so "french_ADV"
     * is not advanced.
     */
    val isAdvanced: Boolean
        get() = this.courseName.contains("_adv")

    val isProfessional: Boolean
        get() = this.courseName.contains("_pro")

    val sourceCode: String
        get() = toLanguageCode(this.sourceLanguage)

    val targetCode: String
        get() = toLanguageCode(this.courseName)

    val courseCode: String
        get() = this.sourceCode + "_" + this.targetCode

    companion object factory {

        fun toLanguageCode(lang: String): String {
            var languageCode = ""
            // Suffixes are removed wherever they occur, e.g. "Spanish_adv" becomes "spanish" and
            // maps to "es".
            val name = lang.lowercase(Locale.getDefault()).replace("_int", "").replace("_adv", "").replace("_pro", "")

            when(name) {
                "english" -> languageCode = "en"
                "spanish" -> languageCode = "es"
                "french" -> languageCode = "fr"
                "german" -> languageCode = "de"
                "greek" -> languageCode = "el"
                "italian" -> languageCode = "it"
                "japanese" -> languageCode = "ja"
                "luxembourgish" -> languageCode = "lb"
                "russian" -> languageCode = "ru"
                "chinese" -> languageCode = "zh"
                "brazilian" -> languageCode = "br"
                "portuguese" -> languageCode = "pt"
                "tunisian" -> languageCode = "tn"
            }
            // A name outside the list leaves the initial empty string.
            return languageCode
        }

        fun fromColumns(columns: Map<String, Any?>): Language {
            val language = Language()
            language.id = (columns.getValue("ID") as Long).toInt()
            language.sourceLanguage = columns.getValue("sourceLanguage") as String
            language.courseName = columns.getValue("name") as String
            language.label = columns.getValue("label") as String
            return language
        }
    }
}
