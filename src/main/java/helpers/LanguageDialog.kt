package helpers

import android.app.Activity
import android.content.Intent
import com.jalranix.app_fr.Activity.Start.ChooseLanguageActivity
import com.jalranix.app_fr.R

// Lets the user pick another course, in the language chooser screen.
class LanguageDialog(private val activity: Activity) {
    fun show() {
        val intent = Intent(activity, ChooseLanguageActivity::class.java)
        intent.putExtra("showLanguageLevel", false)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
