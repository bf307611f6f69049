/*
 * Turns user actions into named analytics events: each public method packs its arguments into an
 * Android Bundle under fixed keys and hands it to logEvent. logEvent builds a new AnalyticsLogger
 * on the stored Context for every call. Any Exception from building or calling that logger is
 * caught and dropped, so a failed log does not reach the caller. No state is kept between calls.
 */
package app.progress

import android.content.Context
import android.os.Bundle
import app.model.Language
import app.model.UserAccount

class AnalyticsLogger2(private val context: Context) {

    private fun logEvent(name: String, bundle: Bundle) {
        try {
            AnalyticsLogger(context).log(name, bundle)
        } catch (_: Exception) {
        }
    }

    fun logAppRating(isRating: Boolean, curTargetLang: String, unitIndex: Int, doneKms: Int) {
        val bundle = Bundle()
        bundle.putBoolean("isRating", isRating)
        bundle.putString("cur_lang", curTargetLang)
        bundle.putInt("cur_unit_index", unitIndex)
        bundle.putInt("done_kms", doneKms)
        logEvent("app_rating", bundle)
    }

    fun logFirstLanguagePick(chosenLanguage: String) {
        val bundle = Bundle()
        bundle.putString("chosen_lang", chosenLanguage)
        logEvent("first_lang_pick", bundle)
    }

    fun logVideoView(language: Language, levelIndex: Int, videoIndex: Int) {
        val bundle = Bundle()
        bundle.putString("source_language", language.sourceLanguage)
        bundle.putString("target_language", language.courseName)
        bundle.putInt("level_index", levelIndex)
        bundle.putInt("video_index", videoIndex)
        logEvent("video_view", bundle)
    }

    fun logChangeLanguage(
        sourceLang: String,
        targetLangBefore: String,
        targetLangAfter: String,
        experienceChosen: String,
        oUser: UserAccount,
    ) {
        val bundle = Bundle()
        // Example: source "english", before "spanish", after "french" gives
        // "english_from_spanish_to_french"; sourceLang is sent only inside this combined value.
        val fromTo = "${sourceLang}_from_${targetLangBefore}_to_$targetLangAfter"
        bundle.putString("from_lang", targetLangBefore)
        bundle.putString("to_lang", targetLangAfter)
        bundle.putString("from_to", fromTo)
        bundle.putInt("done_kms", oUser.doneKms)
        // Here cur_unit_index is taken from levelCount, not from a unit index as in logAppRating.
        bundle.putInt("cur_unit_index", oUser.levelCount)
        logEvent("change_language", bundle)
    }

    fun logClickTeacher(
        sourceLang: String,
        targetLang: String,
        langSystemString: String,
    ) {
        val bundle = Bundle()
        bundle.putString("source_language", sourceLang)
        bundle.putString("target_language", targetLang)
        bundle.putString("lang_system", langSystemString)
        logEvent("click_teacher", bundle)
    }

    /**
     * Logs under "click_teacher", so visits and clicks share one event name.
     */
    fun logTeachersVisit(sourceLang: String, targetLang: String, langSystemString: String) =
        logClickTeacher(sourceLang, targetLang, langSystemString)
}
