/*
 * Wraps an Expression with its position and a placeholder flag, which isPlaceholder exposes
 * read-only while placeholder stays mutable.
 */
package app.model

class ExpressionSlot(private var id: Int,
                     private var sourceLang: String,
                     private var targetLang: String,
                     var intermediateExpression: Expression,
                     var position: Int,
                     var placeholder: Boolean
) {
    val isPlaceholder: Boolean
        get() = placeholder
}
