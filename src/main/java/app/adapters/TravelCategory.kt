/*
 * Defines two fixed travel categories, methodology and study abroad, as enum constants.
 */
package app.adapters

enum class TravelCategory {
    METHODOLOGY,
    STUDY_ABROAD
}
