/*
 * Builds a JSON snapshot of the user's account and per-language unit counts, then writes it to
 * Firebase Storage under a file named from the email. shouldUpload throttles how often this
 * happens, using a call counter and a timestamp kept in settings. Callers check it before calling
 * uploadProgression.
 */
package app.progress

import android.content.Context
import com.google.firebase.storage.FirebaseStorage
import java.net.URLEncoder

class FirebaseProgressUploader(private val context: Context) {

    private fun buildProgressionJson(): String {
        val language = context.settings().resolveOffer()
        val user = context.settings().getOrCreateUserRecord()
        // Prepare progression data
        if (user.subscriptionName.isNullOrEmpty()) {
            user.clientId = ""
            user.subscriptionName = ""
            user.subscriptionEndDate = 0
        }
        // User languages numbers
        val langs = UserUnitRepository(context).getUnitsNbPerLang()
        var userLanguages = ""
        for (lang in langs) {
            // Adds one object per target language with its unit count; the trailing comma is
            // removed when the array is closed below.
            userLanguages +=
                "{\"source\": \"${language.sourceLanguage}\", \"target\": \"${lang.key}\", \"unitsNb\": ${lang.value}},"
        }
        // Assemble as a json to store in firebase
        return "{\"email\": \"${user.email}\", " +
                "\"doneKms\": ${user.doneKms}, " +
                "\"subscriptionOrigin\": \"${user.clientId}\", " +
                "\"subscriptionName\": \"${user.subscriptionName}\", " +
                "\"subscriptionEndDate\": ${user.subscriptionEndDate}, " +
                "\"userLanguages\": [${userLanguages.removeSuffix(",")}]}"
    }

    fun shouldUpload(): Boolean {
        var doSync = false
        // lastCheck counts calls. After a sync resets it to 1, the next two calls (2 and 3) sync
        // unconditionally. From 4 on, a sync needs at least 5 whole minutes since expiry; 299999
        // ms gives 4 minutes, so no sync.
        context.settings().lastCheck++
        // if never sync then sync
        if (context.settings().expiry == 0L) {
            context.settings().expiry = System.currentTimeMillis()
            doSync = true
        } else {
            // Don't make a sync every times
            if (context.settings().lastCheck > 3) {
                val diff = System.currentTimeMillis() - context.settings().expiry
                val minutes = (diff / 1000) / 60
                if (minutes >= 5) {
                    doSync = true
                    context.settings().expiry = System.currentTimeMillis()
                    context.settings().lastCheck = 1
                }
            } else {
                doSync = true
            }
        }
        return doSync
    }

    fun uploadProgression() {
        val account = context.settings().getOrCreateUserRecord().email

        val progressionJson = buildProgressionJson()
        val storage = FirebaseStorage.getInstance()
        // The upload gets zero retry time, and its outcome is only logged by the listeners.
        storage.maxUploadRetryTimeMillis = 0L
        // Post to storage
        storage.reference.child("accounts/${accountFileName(account)}").putBytes(progressionJson.toByteArray())
            .addOnSuccessListener {
                DebugLog.log(this, "FOLLOW - progression uploaded with success")
            }
            .addOnFailureListener {
                DebugLog.log(this, "FOLLOW - progression uploaded ERROR: ${it.localizedMessage}")
            }
    }

    companion object {
        /**
         * The stripped email is URL-encoded in UTF-8 and given a ".txt" suffix, which becomes the
         * file name under accounts/.
         */
        fun accountFileName(userMail: String): String {
            return URLEncoder.encode(LanguageHelper.stripEmailDomain(userMail), "UTF-8") + ".txt"
        }
    }

}
