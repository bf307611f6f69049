/*
 * Builds the pronunciation list for the current course by merging two database reads: course rows
 * unlocked up to the user's last unit index, and the current user's own rows. getPronunciations
 * runs loadPronunciations first, which is served from the settings cache after the first call. It
 * then copies each user row's knowledge level onto the matching item by id. Both reads take the
 * current user and language from settings, so those must be set beforehand.
 */
package app.progress

import android.content.Context
import app.model.UnitProgress
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class PronunciationLoader(private val context: Context) {

    /**
     * Maps the current user's rows for this language pair by item id, so a later duplicate id
     * replaces an earlier one. It throws if there is no current user, because of the non-null
     * assertion.
     */
    private fun loadUserPronunciations(): HashMap<Int, UnitProgress> {
        val map = HashMap<Int, UnitProgress>()
        val user  = getSettings(context).currentUser
        val language  = getSettings(context).currentLanguage

        getDatabase(context).use {
            val query = select("user_pronunciation")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND userID == ? ",
                    language.courseName,
                    language.sourceLanguage,
                    user!!.userId.toString()
                )
            // The returned 1 is a placeholder and parseList's result is discarded, so rows are
            // collected only through the side effect on map.
            val parser = object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val item = UnitProgress.parseUserRow(columns)
                    map.put(item.id, item)
                    return 1
                }
            }
            // Errors while closing the cursor are ignored
            val cursor = query.doExec()
            try {
                cursor.parseList(parser)
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
        return map
    }

    /**
     * When settings already hold cachedUnits, they are returned with no query. Otherwise rows with
     * unlockedAtUnitIndex at most the last unit index are kept: with index 3, rows at 0 to 3 stay
     * and 4 is dropped. The list is then cached.
     */
    private fun loadPronunciations(): ArrayList<UnitProgress> {
        if (getSettings(context).cachedUnits != null) {
            return getSettings(context).cachedUnits!!
        }

        val language = getSettings(context).currentLanguage
        val userUnitRepository = UserUnitRepository(context)
        val lastUnitIndex = userUnitRepository.getLastUnitIndex(
            language.courseName
        )

        val list = ArrayList<UnitProgress>()
        getDatabase(context).use {
            val query = select("pronunciation")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND unlockedAtUnitIndex <= ? ",
                    language.courseName,
                    language.sourceLanguage,
                    lastUnitIndex.toString()
                )
            val parser = object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val item = UnitProgress.parseRow(columns)
                    list.add(item)
                    return 1
                }
            }
            // Errors while closing the cursor are ignored
            val cursor = query.doExec()
            try {
                cursor.parseList(parser)
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
        getSettings(context).cachedUnits = list
        return list
    }

    fun getPronunciations() : ArrayList<UnitProgress>{
        val list  = loadPronunciations()

        val userMap : HashMap<Int, UnitProgress> = this.loadUserPronunciations()
        // Items are changed in place, so the copied levels also reach the cached list. An item
        // with id 7 and a user row for 7 at level 2 ends at level 2, and items without a user row
        // keep their level.
        if (userMap.size > 0) {
            list.forEach {
                if (userMap[it.id] != null) {
                    val userUnit: UnitProgress = userMap[it.id]!!

                    //Copy user knowledge status to pronunciation
                    it.knowledgeLevel = userUnit.knowledgeLevel
                }
            }
        }
        return list
    }
}
