package app.model

class VocabWord {
    var wordId = 0
    var sourceLanguage = ""
    var targetLanguage = ""
    var unlockedAtUnitIndex = 0
    var sourceWord = ""
    var targetWords = ""
    var primaryTargetWord = ""
    /**
     * Stays 3 when built by parseRow or when no answer matches, as in UnitProgress.
     */
    var knowledgeLevel = 3

    companion object factory {
        fun parseRow(columns: Map<String, Any?>): VocabWord {
            val word = VocabWord()
            word.wordId = (columns.getValue("ID") as Long).toInt()
            word.sourceLanguage = columns.getValue("sourceLanguage") as String
            word.targetLanguage = columns.getValue("targetLanguage") as String
            word.unlockedAtUnitIndex = (columns.getValue("unlockedAtUnitIndex") as Long).toInt()
            word.sourceWord = columns.getValue("sourceWord") as String
            word.targetWords = columns.getValue("targetWords") as String
            // the first of the ';'-separated target words
            word.primaryTargetWord = word.targetWords.split(";")[0]
            return word
        }

        /**
         * A user_vocabulary row: the word's ID in vocabularyIndex and the user's answer in
         * typeSelection, mapped like UnitProgress.fromPronunciationColumns.
         */
        fun parseUserRow(columns: Map<String, Any?>): VocabWord {
            val word = VocabWord()
            word.wordId = (columns.getValue("vocabularyIndex") as Long).toInt()
            word.sourceLanguage = columns.getValue("sourceLanguage") as String
            word.targetLanguage = columns.getValue("targetLanguage") as String
            word.knowledgeLevel = when (columns.getValue("typeSelection") as String) {
                "je ne connais pas" -> 2
                "je connais moyennement" -> 1
                "je connais" -> 0
                else -> 3
            }
            return word
        }
    }
}
