package app.model

/**
 * Pièce et indication si elle est requise
 */
class PieceRequirement {
    var required: Boolean = false
    var piece: String = ""

    companion object {
        /**
         * Associe chaque pièce à son indicateur "true"/"false" (listes séparées par ';').
         * Retourne une liste vide si les deux listes n'ont pas la même taille.
         */
        fun parsePieces(pieces: String, required: String): ArrayList<PieceRequirement> {
            val list: ArrayList<PieceRequirement> = ArrayList()
            // Two empty strings split into one blank, non-required piece.
            val splitPieces = pieces.split(";")
            val splitRequired = required.split(";")
            // Mismatched counts give an empty list rather than a partial pairing.
            if (splitPieces.size == splitRequired.size) {
                var i = 0
                val count = splitPieces.size
                while (i < count) {
                    val requirement = PieceRequirement()
                    requirement.piece = splitPieces[i]
                    // Only the exact string "true" marks a piece required; "True" or blank count
                    // as not required.
                    requirement.required = splitRequired[i] == "true"
                    list.add(requirement)
                    i++
                }
            }
            return list
        }
    }
}
