/*
 * Makes a user account current and loads the matching language into settings, either for an
 * existing account or a newly inserted one. Each path ends by saving the user id in preferences.
 */
package app.progress

import android.content.Context
import app.model.UserAccount

class UserLanguageManager(private val context: Context) {
    /**
     * When the settings' source language differs from the account's, the account takes it. Unless
     * from is "choose_language", the target is also replaced by the other language and reset to
     * "beginner", and the account is updated in the database. The language lookup comes after this
     * so it sees the updated pair.
     */
    fun switchUserLanguage(userToLog: UserAccount, from: String) {
        //Update source language
        val sl = getSettings(context).currentSourceLanguage
        if (userToLog.sourceLanguage != sl) {
            userToLog.sourceLanguage = sl

            //if this request from choose language then dont change target language
            if (from != "choose_language") {

                //Get other language
                userToLog.curTargetLanguage = LanguageHelper.getOtherLanguage(sl)

                userToLog.curTargetLanguageExp = "beginner"
            }
            UserRepository(context).updateUser(userToLog)
        }

        getSettings(context).currentUser = userToLog


        //Get language
        val language = LanguageRepository(context).getLanguage(
            userToLog.sourceLanguage,
            userToLog.curTargetLanguage
        )

        getSettings(context).currentLanguage = language
        PreferencesStore(context).saveCurrentUserId(userToLog)
    }

    /**
     * The insert runs first so that the id stored in settings and saved to preferences is the one
     * the database assigned.
     */
    fun createUser(clientId: Int, sourceLang: String, targetLang: String, targetLangExperience: String, ageCategory: Int) {
        val user = UserAccount.factory.create(clientId,  targetLang, targetLangExperience, sourceLang, ageCategory)
        user.userId = UserRepository(context).insertUser(user)
        DebugLog.log(this, "FOLLOW - new user id: ${user.userId}")

        getSettings(context).currentUser = user

        //Load language

        val language = LanguageRepository(context).getLanguage(
            (sourceLang),
            (targetLang)
        )

        getSettings(context).currentLanguage = language
        //save selection
        PreferencesStore(context).saveCurrentUserId(user)
    }
}
