/*
 * Serves the badge list for the course's source language, read from the "badges" table on first
 * use and then kept in settings so later calls reuse it. Both lookups below work on that cached
 * list.
 */
package app.progress

import android.content.Context
import app.model.Badge
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class BadgeRepository(private val context: Context) {

    fun getBadges(): ArrayList<Badge> {
        // Get current badges list
        val badges = context.settings().promos
        if (badges != null) {
            return badges
        }
        val language = context.settings().resolveOffer()
        // Get badges for the current source language
        val promos = arrayListOf<Badge>()
        context.database().use {
            // The row parser adds each badge to promos as a side effect, so the list keeps the
            // table's row order, and the index lookups rely on that order.
            select("badges").whereSimple("sourceLanguage == ?", language.sourceLanguage).parseList(object : MapRowParser<Badge> {
                override fun parseRow(columns: Map<String, Any?>): Badge {
                    val promo: Badge = Badge.factory.create(columns)
                    promos.add(promo)
                    return promo
                }
            })
        }
        // Store badges list
        context.settings().promos = promos
        return promos
    }

    fun getBadge(lessonNb: Int): Badge {
        // Get badge for this lesson
        var currentUnit = lessonNb
        // Lesson numbers are 1-based, so lesson 5 reads index 4. Anything above 64 is clamped to
        // index 63, the same index lesson 64 reads.
        if (currentUnit > 64) {
            currentUnit = 63
        } else {
            currentUnit--
        }
        return getBadges()[currentUnit]
    }

    fun getBadgeLimit(lessonNb: Int): Int {
        val badges = getBadges()
        var lessonId = 1
        var found = false
        // Finds the first badge whose kms is above lessonNb and returns its badgeIndex - 1; for
        // example, with kms 10 then 20, lessonNb 15 stops at the second badge. If no badge
        // qualifies, the result is 64.
        for (badge: Badge in badges) {
            if (lessonNb < badge.kms) {
                // first badge not reached yet
                lessonId = badge.badgeIndex - 1
                found = true
                break
            }
        }
        return if (!found) {
            64
        } else {
            lessonId
        }
    }

}
