/*
 * Keeps a few session values in SharedPreferences: the current user's id, two flags that this
 * class only ever sets to true, and whether the YouTube app is available. Every member looks up
 * the preferences again through the stored Context. As a result an instance caches nothing, and
 * several instances stay consistent.
 */
package app.progress

import android.content.Context
import app.model.UserAccount

/**
 * All values live in the "jalranix" preferences file, which ReferralCodes also writes to. Every
 * write uses apply(), so it reaches disk asynchronously, but a read right after it sees the new
 * value.
 */
class PreferencesStore(private var context: Context) {

    val currentUserId: Int
        get() {
            val preferences =
                context.getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            // -1 is returned when no id was saved or after clearCurrentUser, so it stands for no
            // current user.
            return preferences.getInt("currentUserID", -1)
        }

    fun clearCurrentUser() {
        val editor = context
            .getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            .edit()
        editor.remove("currentUserID")
        editor.apply()
    }

    fun saveCurrentUserId(userToSave: UserAccount) {
        val editor = context
            .getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            .edit()
        // Only userId is persisted here; other UserAccount fields are not written.
        editor.putInt("currentUserID", userToSave.userId)
        editor.apply()
    }

    fun markUpdated() {
        val editor = context
            .getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            .edit()
        editor.putBoolean("isUpdated", true)
        editor.apply()
    }

    fun markRated() {
        val editor = context
            .getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            .edit()
        editor.putBoolean("isAlreadyRated", true)
        editor.apply()
    }

    fun setYoutubeAppAvailable(hasApp: Boolean) {
        val editor = context
            .getSharedPreferences("jalranix", Context.MODE_PRIVATE)
            .edit()
        editor.putBoolean("hasYoutubeApp", hasApp)
        editor.apply()
    }

    fun hasYoutubeApp(): Boolean {
        val preferences =
            context.getSharedPreferences("jalranix", Context.MODE_PRIVATE)
        // Defaults to true, so the app counts as present until setYoutubeAppAvailable(false) is
        // called.
        return preferences.getBoolean("hasYoutubeApp", true)
    }
}
