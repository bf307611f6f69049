/*
 * Lists grammar chapters for the current course and source language whose unlockedAtUnitIndex is
 * at most the user's last unit index, so chapters open up as units are learned.
 */
package app.progress

import android.content.Context
import app.model.Chapter
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class GrammarRepository(private val context: Context) {

    fun getGrammar(): ArrayList<Chapter> {
        val courseOffer = context.settings().resolveOffer()
        val lastUnitIndex = UserUnitRepository(context).getLastUnitIndex(courseOffer.courseName)
        // Get all grammar unlocked based on last unit learned
        val chapters = arrayListOf<Chapter>()
        context.getDatabase().use {
            select("grammar")
                .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unlockedAtUnitIndex <= ? ", courseOffer.courseName, courseOffer.sourceLanguage, lastUnitIndex.toString())
                .parseList(object : MapRowParser<Int> {
                    override fun parseRow(columns: Map<String, Any?>): Int {
                        val chapter: Chapter = Chapter.fromColumns(columns)
                        chapters.add(chapter)
                        return 1
                    }
                })
        }
        return chapters
    }

}
