/*
 * Builds unit progress entries from column-name maps of rows in two shapes: a unit row, or a
 * pronunciation row whose typeSelection text sets knowledgeLevel; parseRow and parseUserRow just
 * delegate.
 */
package app.model

class UnitProgress {
    var id = 0
    var unlockedAtUnitIndex = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var code = ""
    var title = ""
    /**
     * Unit rows keep this default, and any unrecognised typeSelection also gets it.
     */
    var knowledgeLevel = 3

    companion object {
        fun parseRow(columns: Map<String, Any?>) = fromColumns(columns)

        fun parseUserRow(columns: Map<String, Any?>) = fromPronunciationColumns(columns)

        fun fromColumns(columns: Map<String, Any?>): UnitProgress {
            val unit = UnitProgress()
            unit.id = (columns.getValue("ID") as Long).toInt()
            unit.sourceLanguage = columns.getValue("sourceLanguage") as String
            unit.targetLanguage = columns.getValue("targetLanguage") as String
            unit.unlockedAtUnitIndex = (columns.getValue("unlockedAtUnitIndex") as Long).toInt()
            unit.title = columns.getValue("title") as String
            unit.code = columns.getValue("code") as String
            return unit
        }

        fun fromPronunciationColumns(columns: Map<String, Any?>): UnitProgress {
            val item = UnitProgress()
            // The id comes from pronunciationIndex, not ID; unlockedAtUnitIndex, code and title
            // stay at their defaults.
            item.id = (columns.getValue("pronunciationIndex") as Long).toInt()
            item.sourceLanguage = columns.getValue("sourceLanguage") as String
            item.targetLanguage = columns.getValue("targetLanguage") as String
            val selection = columns.getValue("typeSelection") as String
            // The phrase must match exactly, and a lower value means better known: "je connais"
            // gives 0, while any other case or spacing gives 3.
            item.knowledgeLevel = when (selection) {
                "je ne connais pas" -> 2
                "je connais moyennement" -> 1
                "je connais" -> 0
                else -> 3
            }
            return item
        }
    }
}
