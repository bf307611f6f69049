/*
 * Turns a row, given as a map from column name to value, into a mutable download record; fromRow
 * simply delegates to fromColumns.
 */
package app.model

class DownloadRecord {
    var id = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var levelIndex = 0
    var downloadState = ""

    companion object {
        fun fromRow(columns: Map<String, Any?>) = fromColumns(columns)

        fun fromColumns(columns: Map<String, Any?>): DownloadRecord {
            val record = DownloadRecord()
            // Integer columns are expected as Long and narrowed with toInt; a missing key or
            // mismatched type throws.
            record.id = (columns.getValue("ID") as Long).toInt()
            record.sourceLanguage = columns.getValue("sourceLanguage") as String
            record.targetLanguage = columns.getValue("targetLanguage") as String
            record.levelIndex = (columns.getValue("levelIndex") as Long).toInt()
            record.downloadState = columns.getValue("downloadState") as String
            return record
        }
    }
}
