/*
 * Holds one city's descriptive text for a language pair and level, filled in a single pass by
 * fromColumns from a map keyed by column name. The three features and two places are each stored
 * as a pair of label and text fields.
 */
package app.model

class City {
    var id = 0
    var sourceLanguage: String = ""
    var targetLanguage: String = ""
    var level = 0
    var city = ""
    var country = ""
    var temperatures = ""
    var bestPeriod = ""
    var timeZone = ""
    var feat1Label = ""
    var feat2Label = ""
    var feat3Label = ""
    var feat1Text = ""
    var feat2Text = ""
    var feat3Text = ""
    var place1Label = ""
    var place2Label = ""
    var place1Text = ""
    var place2Text = ""
    var anecdoteLabel = ""
    var anecdoteText = ""

    companion object {
        /**
         * All twenty-one keys must be present: getValue throws on a missing key, and a cast throws
         * if a column holds null or another type, so no partly filled City is ever returned.
         */
        fun fromColumns(columns: Map<String, Any?>): City {
            val city = City()
            city.id = (columns.getValue("ID") as Long).toInt()
            city.sourceLanguage = columns.getValue("sourceLanguage") as String
            city.targetLanguage = columns.getValue("targetLanguage") as String
            // level arrives as a Long; values outside the Int range wrap when narrowed.
            city.level = (columns.getValue("level") as Long).toInt()
            city.city = columns.getValue("city") as String
            city.country = columns.getValue("country") as String
            city.temperatures = columns.getValue("temperatures") as String
            city.bestPeriod = columns.getValue("bestPeriod") as String
            city.timeZone = columns.getValue("timeZone") as String
            city.feat1Label = columns.getValue("feat1Label") as String
            city.feat2Label = columns.getValue("feat2Label") as String
            city.feat3Label = columns.getValue("feat3Label") as String
            city.feat1Text = columns.getValue("feat1Text") as String
            city.feat2Text = columns.getValue("feat2Text") as String
            city.feat3Text = columns.getValue("feat3Text") as String
            city.place1Label = columns.getValue("place1Label") as String
            city.place2Label = columns.getValue("place2Label") as String
            city.place1Text = columns.getValue("place1Text") as String
            city.place2Text = columns.getValue("place2Text") as String
            city.anecdoteLabel = columns.getValue("anecdoteLabel") as String
            city.anecdoteText = columns.getValue("anecdoteText") as String
            return city
        }
    }
}
