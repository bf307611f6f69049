/*
 * Thin wrappers over Kotlin's capitalize; only capitalize takes a locale, the other two pass none.
 */
package app.utils

import java.util.Locale

// Capitalises texts for display.
object StringUtils {
    fun capitalize(text: String, locale: Locale) = text.capitalize(locale)

    fun formatLabel(text: String) = text.capitalize()

    fun toDisplayText(text: String) = text.capitalize()
}
