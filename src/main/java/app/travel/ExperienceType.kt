/*
 * Kinds of travel cards ExperienceHolder chooses text, icon and image by.
 */
package app.travel

enum class ExperienceType {
	VIDEO, LOCAL, TOUR, COURSE, UNIVERSITY, ARTICLE_EXT, ARTICLE
}
