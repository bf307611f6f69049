/*
 * Seven fixed content categories; ordinals follow the order declared.
 */
package app.travel

enum class ContentSection { VIDEOS, ARTICLES, ARTICLES_EXT, EXPERIENCES, TOURS, COURSES, UNIVERSITIES }
