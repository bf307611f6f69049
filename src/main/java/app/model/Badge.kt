/*
 * Builds a Badge from a column map keyed by name, reading integer columns as Long and narrowing
 * them to Int; create simply forwards to fromColumns.
 */
package app.model

class Badge {
    var id = 1
    var badgeIndex = 1
    var kms = 0
    var sourceLanguage = ""
    var badgeLabel = ""

    companion object factory {
        fun create(columns: Map<String, Any?>) = fromColumns(columns)

        fun fromColumns(columns: Map<String, Any?>): Badge {
            val badge = Badge()
            // Every key must be present, because getValue throws on a missing key.
            badge.id = (columns.getValue("ID") as Long).toInt()
            badge.sourceLanguage = columns.getValue("sourceLanguage") as String
            badge.badgeLabel = columns.getValue("badgeLabel") as String
            badge.badgeIndex = (columns.getValue("badgeIndex") as Long).toInt()
            badge.kms = (columns.getValue("kms") as Long).toInt()
            return badge
        }
    }
}
