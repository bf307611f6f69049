/*
 * Moves the user from the held Activity to another screen and closes the current one. Each public
 * method builds an explicit Intent for its target, adds any extras, and passes it to one of two
 * private helpers. fadeTo and slideTo take the same steps: start the target, replace the default
 * transition with a pair of animation resources, then finish the current activity. They differ
 * only in which animations they use. No state is kept apart from the activity, which serves both
 * as the Intent's context and as the screen that gets closed.
 */
package app.progress

import android.app.Activity
import android.content.Intent
import com.jalranix.app_fr.Activity.Activity_Audio_Loop
import com.jalranix.app_fr.Activity.Activity_CGV
import com.jalranix.app_fr.Activity.Activity_Certification
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.Activity.Activity_Premium_4
import com.jalranix.app_fr.Activity.Activity_Signup
import com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity
import com.jalranix.app_fr.Activity.Start.LoginActivity
import com.jalranix.app_fr.Activity.Start.OnboardingActivity
import com.jalranix.app_fr.Activity.Start.StartActivity
import com.jalranix.app_fr.R

internal class ActivityNavigator(private val activity: Activity) {

    /**
     * Slide to Main using left_in / right_out transition.
     */
    fun slideToMainMinimal() {
        // Opens the same screen as openMainMinimal and openHomeScreen. It is the only method that
        // uses the slide animations instead of the fade.
        slideTo(Intent(activity, Activity_Main_Minimal::class.java))
    }

    /**
     * The extra keys "last_unit_done_index_in_level" and "level_index" must match the keys the audio
     * loop screen reads, or it gets its defaults. A mid recap covers the level's first 6 units.
     */
    fun openAudioLoop(recapPosition: String, levelIndex: Int) {
        val intent = Intent(activity, Activity_Audio_Loop::class.java)
        // Only the exact, case-sensitive string "mid" gives 6. Every other value, such as "Mid",
        // "end" or "", sends 12.
        intent.putExtra("last_unit_done_index_in_level", if (recapPosition == "mid") 6 else 12)
        intent.putExtra("level_index", levelIndex)
        fadeTo(intent)
    }

    fun openCgv() {
        fadeTo(Intent(activity, Activity_CGV::class.java))
    }

    fun openCertification(certificationIndex: Int) {
        val intent = Intent(activity, Activity_Certification::class.java)
        // Sent as an Int extra under a camelCase key, unlike the snake_case keys used for the
        // audio loop.
        intent.putExtra("certificationIndex", certificationIndex)
        fadeTo(intent)
    }

    fun openChooseLanguage() {
        fadeTo(Intent(activity, ChooseLanguageActivity::class.java))
    }

    fun openMainMinimal() {
        fadeTo(Intent(activity, Activity_Main_Minimal::class.java))
    }

    fun openLogin() {
        fadeTo(Intent(activity, LoginActivity::class.java))
    }

    /**
     * Same target and transition as openMainMinimal, so the two calls behave identically.
     */
    fun openHomeScreen() {
        fadeTo(Intent(activity, Activity_Main_Minimal::class.java))
    }

    fun openOnboarding() {
        fadeTo(Intent(activity, OnboardingActivity::class.java))
    }

    fun openPremium() {
        fadeTo(Intent(activity, Activity_Premium_4::class.java))
    }

    fun openSignup() {
        fadeTo(Intent(activity, Activity_Signup::class.java))
    }

    fun openStart() {
        fadeTo(Intent(activity, StartActivity::class.java))
    }

    /**
     * Fade transition (fade_in / fade_out).
     */
    private fun fadeTo(intent: Intent?) {
        activity.startActivity(intent)
        // Called straight after startActivity so that the fade animations replace the default
        // transition for this switch.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing after the start request closes the calling screen, so Back does not return to
        // it.
        activity.finish()
    }

    /**
     * Slide transition (left_in / right_out).
     */
    private fun slideTo(intent: Intent?) {
        activity.startActivity(intent)
        // Same order as fadeTo; only the enter and exit animations differ.
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out)
        activity.finish()
    }
}
