/*
 * Maps a row, given as a column-name map, onto a mutable course record; fromRow just delegates to
 * fromColumns, which leaves active, enabled and ratio at their defaults.
 */
package app.model

class CourseRecord {
    var id = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var label = ""
    var city = ""
    var levelIndex = 0
    var active = false
    var enabled = true
    var ratio = 0f

    companion object {
        fun fromRow(columns: Map<String, Any?>) = fromColumns(columns)

        fun fromColumns(columns: Map<String, Any?>): CourseRecord {
            val course = CourseRecord()
            // getValue throws on a missing key, and the casts fail on null or on a type other than
            // Long or String.
            course.id = (columns.getValue("ID") as Long).toInt()
            course.sourceLanguage = columns.getValue("sourceLanguage") as String
            course.targetLanguage = columns.getValue("targetLanguage") as String
            course.label = columns.getValue("label") as String
            course.city = columns.getValue("city") as String
            course.levelIndex = (columns.getValue("levelIndex") as Long).toInt()
            return course
        }
    }
}
