/*
 * Immutable pairing of a code name, a label and a count defaulting to zero.
 */
package app.model

class CodedLabel(
    val codeName: String,
    val label: String,
    val count: Int = 0
)
