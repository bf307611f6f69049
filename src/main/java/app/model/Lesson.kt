/*
 * Holds one lesson text for a language pair, placed by level and positionInLevel and tied to a
 * city and country, filled from a name-keyed column map.
 */
package app.model

class Lesson {
    var id = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var level = 0
    var positionInLevel = 0
    var city = ""
    var country = ""
    var title = ""
    var body = ""
    
    companion object {
        /**
         * All nine columns are required; ID, level and positionInLevel must be Long and the others
         * String, or the cast throws.
         */
        fun fromColumns(columns: Map<String, Any?>): Lesson {
            val lesson = Lesson()
            lesson.id = (columns.getValue("ID") as Long).toInt()
            lesson.sourceLanguage = columns.getValue("sourceLanguage") as String
            lesson.targetLanguage = columns.getValue("targetLanguage") as String
            lesson.level = (columns.getValue("level") as Long).toInt()
            lesson.positionInLevel = (columns.getValue("positionInLevel") as Long).toInt()
            lesson.city = columns.getValue("city") as String
            lesson.country = columns.getValue("country") as String
            lesson.title = columns.getValue("title") as String
            lesson.body = columns.getValue("body") as String
            return lesson
        }
    }
}
