/*
 * Holds one per-unit view counter for a user and course pair, built by the companion from a column
 * map where text arrives as String and integers as Long, narrowed to Int.
 */
package app.model

/**
 * A user_units row: how many times the user viewed one unit of a course.
 */
class UnitViewStats {
    var sourceLanguage = ""
    var targetLanguage = ""
    var userId = 0
    var unitIndex = 0
    var viewsNb = 0

    companion object factory {
        /**
         * getValue throws when a key is absent, and a null or differently typed value fails its
         * cast.
         */
        fun create(columns: Map<String, Any?>): UnitViewStats {
            val stats = UnitViewStats()
            stats.sourceLanguage = columns.getValue("sourceLanguage") as String
            stats.targetLanguage = columns.getValue("targetLanguage") as String
            stats.userId = (columns.getValue("userID") as Long).toInt()
            stats.unitIndex = (columns.getValue("unitIndex") as Long).toInt()
            stats.viewsNb = (columns.getValue("viewsNb") as Long).toInt()
            return stats
        }

        fun fromColumns(columns: Map<String, Any?>) = create(columns)
    }
}
