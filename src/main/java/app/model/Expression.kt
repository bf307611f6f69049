/*
 * Represents one expression of a course unit, built from a name-keyed column map by fromColumns,
 * which create forwards to. Besides copying columns, it derives targetExpression from the
 * ';'-separated list and parses pieces only when both piece columns are non-empty. grammarCode and
 * pronunciationCode may be null, and parseGrammarCode converts the grammar code to a number on
 * demand.
 */
package app.model

class Expression {
    var id = 0
    var unitIndex = 0
    var expressionIndex = 0
    var groupID = 0
    /**
     * Stays null unless both the pieces and piecesInputRequired columns are non-empty.
     */
    var pieces: ArrayList<PieceRequirement>? = null
    
    var grammarCode: String? = null

    // 0 when no grammar code is set
    fun parseGrammarCode(): Int {
        if (grammarCode != null) {
            // toInt throws NumberFormatException when the code is not a decimal integer, e.g. "12"
            // gives 12 but "A1" fails.
            return grammarCode!!.toInt()
        }
        return 0
    }

    var pronunciationCode: String? = null
    var sourceLanguage = ""
    var targetLanguage = ""
    var targetExpressions = ""
    var targetExpression = ""
    var sourceExpression = ""
    var remark = ""
    var audioFileName = ""
    /**
     * Returns audioFileName unchanged, so both names yield the same value.
     */
    val codeId: String
        get() = audioFileName

    companion object factory {
        fun create(columns: Map<String, Any?>) = fromColumns(columns)

        fun fromColumns(columns: Map<String, Any?>): Expression {
            val expression = Expression()
            expression.id = (columns.getValue("ID") as Long).toInt()
            expression.sourceLanguage = columns.getValue("sourceLanguage") as String
            expression.targetLanguage = columns.getValue("targetLanguage") as String
            expression.unitIndex = (columns.getValue("unitIndex") as Long).toInt()
            expression.expressionIndex = (columns.getValue("expressionIndex") as Long).toInt()
            expression.groupID = (columns.getValue("groupID") as Long).toInt()
            expression.targetExpressions = columns.getValue("targetExpressions") as String
            // the first of the ';'-separated target expressions
            val splits = expression.targetExpressions.split(";")
            if (splits.isNotEmpty()) {
                // For "hello;hi" this stores "hello"; a list with no ';' is stored whole.
                expression.targetExpression = splits[0]
            } else {
                expression.targetExpression = expression.targetExpressions
            }
            expression.sourceExpression = columns.getValue("sourceExpression") as String
            val pieces = columns.getValue("pieces") as String
            val piecesInputRequired = columns.getValue("piecesInputRequired") as String
            if (pieces.isNotEmpty() && piecesInputRequired.isNotEmpty()) {
                expression.pieces = PieceRequirement.parsePieces(pieces, piecesInputRequired)
            }
            expression.remark = columns.getValue("remark") as String
            expression.audioFileName = columns.getValue("audioFileName") as String
            // The safe cast yields null both when the column is null and when it holds a
            // non-String, unlike the hard casts above.
            expression.grammarCode = columns.getValue("grammarCode") as? String
            expression.pronunciationCode = columns.getValue("pronunciationCode") as? String
            return expression
        }
    }
}
