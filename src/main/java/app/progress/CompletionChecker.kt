/*
 * Decides whether a level counts as completed for a language pair by combining a premium check
 * with the download state held by DownloadedLevelRepository. Calling isCompleted also writes
 * isPremium into the settings object as a side effect.
 */
package app.progress

import android.content.Context

class CompletionChecker(private val context: Context) {

    private fun isFinished(sourceLang: String, targetLang: String, level: Int): Boolean {
        val repo = DownloadedLevelRepository(context)
        val downloaded = repo.getDownloadedLevel(sourceLang, targetLang, level)
        // A missing record yields null, which never equals "finished", so the result is false.
        return downloaded?.downloadState == "finished"
    }

    fun isCompleted(sourceLang: String, targetLang: String, level: Int): Boolean {
        // markLevelCompleted runs first on every call, so each check overwrites the stored
        // isPremium before the download state is read.
        val markedCompleted = markLevelCompleted(sourceLang, targetLang, level)
        return markedCompleted || isFinished(sourceLang, targetLang, level)
    }

    fun markLevelCompleted(sourceLang: String, targetLang: String, level: Int): Boolean {
        // Only level 1 consults LanguageHelper; every other level stores false.
        if (level == 1) {
            val isPremium = LanguageHelper.isAllowedCombination(sourceLang, targetLang)
            this.context.getSettings().isPremium = isPremium
            return isPremium
        } else {
            this.context.getSettings().isPremium = false
            return false
        }
    }

    companion object
}
