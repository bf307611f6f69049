/*
 * Holds one chapter record and fills it from a name-keyed column map in which the ID and
 * unlockedAtUnitIndex columns must be Long values and the rest Strings.
 */
package app.model

class Chapter {
    var id = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var unlockedAtUnitIndex = 0
    var title = ""
    var code = ""
    var content = ""

    companion object {
        fun fromColumns(columns: Map<String, Any?>): Chapter {
            val chapter = Chapter()
            chapter.id = (columns.getValue("ID") as Long).toInt()
            chapter.sourceLanguage = columns.getValue("sourceLanguage") as String
            chapter.targetLanguage = columns.getValue("targetLanguage") as String
            // toInt keeps only the low 32 bits, so a Long beyond the Int range wraps instead of
            // failing.
            chapter.unlockedAtUnitIndex = (columns.getValue("unlockedAtUnitIndex") as Long).toInt()
            chapter.title = columns.getValue("title") as String
            chapter.code = columns.getValue("code") as String
            chapter.content = columns.getValue("content") as String
            return chapter
        }
    }
}
