/*
 * Builds the vocabulary list for the current course by merging the unlocked course words with the
 * current user's own word rows. getVocabulary runs loadVocabulary first, which queries once and
 * then returns the list cached in settings. It then overlays each user row's knowledge level by
 * word id. Both reads depend on the current user and language already being set in settings.
 */
package app.progress

import android.content.Context
import app.model.VocabWord
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class VocabularyLoader(private val context: Context) {

    /**
     * Maps the current user's word rows for this language pair by wordId, so a repeated wordId
     * keeps only the last row read. The non-null assertion on currentUser throws when no user is
     * set.
     */
    private fun loadUserVocabulary(): HashMap<Int, VocabWord> {
        val map = HashMap<Int, VocabWord>()
        val user  = getSettings(context).currentUser
        val language  = getSettings(context).currentLanguage

        getDatabase(context).use {
            val query = select("user_vocabulary")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND userID == ? ",
                    language.courseName,
                    language.sourceLanguage,
                    user!!.userId.toString()
                )
            val parser = object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val vocabWord = VocabWord.factory.parseUserRow(columns)
                    map.put(vocabWord.wordId, vocabWord)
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
     * Returns cachedVocabulary untouched if present. Otherwise it keeps words unlocked at or below
     * the last unit index, sorted by ascending ID, and stores the list as the cache. With index 2,
     * words unlocked at 0, 1 and 2 are included and 3 is not.
     */
    private fun loadVocabulary(): ArrayList<VocabWord> {
        if (getSettings(context).cachedVocabulary != null) {
            return getSettings(context).cachedVocabulary!!
        }

        val language = getSettings(context).currentLanguage
        val userUnitRepository = UserUnitRepository(context)
        val lastUnitIndex = userUnitRepository.getLastUnitIndex(
            language.courseName
        )

        val list = ArrayList<VocabWord>()
        getDatabase(context).use {
            val query = select("vocabulary")
                .whereSimple(
                    "targetLanguage == ? AND sourceLanguage == ? AND unlockedAtUnitIndex <= ? ",
                    language.courseName,
                    language.sourceLanguage,
                    lastUnitIndex.toString()
                )
                .orderBy("ID", SqlOrderDirection.ASC)
            // The constant 1 is a placeholder, since words reach the list through the side effect
            // of parsing each row.
            val parser = object : MapRowParser<Int> {
                override fun parseRow(columns: Map<String, Any?>): Int {
                    val vocabWord = VocabWord.factory.parseRow(columns)
                    list.add(vocabWord)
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
        getSettings(context).cachedVocabulary = list
        return list
    }

    fun getVocabulary() : ArrayList<VocabWord>{
        val list  = loadVocabulary()

        val userVocabulary : HashMap<Int, VocabWord> = this.loadUserVocabulary()
        // An empty user map skips the loop. Matching words are changed in place, so the cached
        // list keeps the copied levels too. A word with wordId 12 and a user row at level 3 ends
        // at 3, while unmatched words keep their level.
        if (userVocabulary.size > 0) {
            list.forEach {
                if (userVocabulary[it.wordId] != null) {
                    val userVocabWord: VocabWord = userVocabulary[it.wordId]!!

                    //Copy user knoweledge status to vocabulary
                    it.knowledgeLevel = userVocabWord.knowledgeLevel
                }
            }
        }
        return list
    }
}
