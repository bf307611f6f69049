/*
 * Shows generic dialogs inside a caller-supplied container, using the same inflate, fill, add and
 * show steps as the content popups. The waiting and OK popups first clear the container, so a new
 * one replaces whatever was shown. The yes/no popup adds on top of existing views. A waiting popup
 * has no close handler; it stays until the public hidePopup is called or another popup clears it.
 * The Yes handler runs the caller's callback without closing, so that callback decides whether to
 * hide the popup or move on.
 */
package app.progress

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.billing.ViewIds
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale

/**
 * Handles generic dialog popups:
 *   - waiting popup
 *   - OK popup
 *   - Yes/No confirmation popup
 */
internal class DialogPopups(
    private val activity: Activity,
    private val popupContainer: ViewGroup
) {

    // ==================== Waiting Popups ====================

    /**
     * Displays the "waiting" popup with an "Account found / fetching progress" message.
     */
    fun showAccountFoundWaiting() {
        // The three lines are fixed French strings rather than string resources, as are the other
        // two waiting messages.
        showWaitingPopup(arrayOf("Compte trouv\u00e9", "R\u00e9cup\u00e9ration de la", "progression du compte"))
    }

    /**
     * Displays the generic waiting popup.
     *
     * @param tblStrings the 3 lines of text displayed in the popup
     */
    fun showWaitingPopup(tblStrings: Array<String>) {
        // tblStrings needs at least three entries: index 0 is the title and 1 and 2 are the body
        // lines. A shorter array throws ArrayIndexOutOfBoundsException, and extra entries are
        // ignored.
        val popView: View = activity.layoutInflater.inflate(R.layout.popup_waiting, popupContainer, false)
        (popView.findViewById<View?>(ViewIds.waitingTitle) as TextView).setText(tblStrings[0])
        (popView.findViewById<View?>(ViewIds.waitingLine1) as TextView).setText(tblStrings[1])
        (popView.findViewById<View?>(ViewIds.waitingLine2) as TextView).setText(tblStrings[2])
        // Clearing first makes a new waiting message replace the previous one instead of stacking.
        // Unlike the other popups, no fade-in is started here.
        popupContainer.removeAllViews()
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
    }

    fun showLoginWaiting() {
        showWaitingPopup(arrayOf("Connexion...", "V\u00e9rification de l'existence", "d'un compte"))
    }

    fun showSignupWaiting() {
        showWaitingPopup(arrayOf("Inscription...", "Plus que quelques secondes", "et le monde s'ouvrira"))
    }

    // ==================== OK Popup ====================

    /**
     * Shows a simple "OK" popup with the given message.
     *
     * @param message the text to display
     */
    fun showOkPopup(message: String) {
        val popView: View = activity.layoutInflater.inflate(R.layout.popup_ok, popupContainer, false)
        (popView.findViewById<View?>(ViewIds.okTitle) as TextView).setText(activity.getString(R.string.popup_title_information))
        (popView.findViewById<View?>(ViewIds.okMessage) as TextView).setText(message)
        // Loading with the application context means the request is not tied to the activity's
        // lifecycle.
        Glide.with(activity.getApplicationContext()).load(R.drawable.bag).centerCrop().dontAnimate().into(popView.findViewById<View?>(ViewIds.okImage) as ImageView)
        (popView.findViewById<View?>(ViewIds.okButton) as TextView).setOnClickListener(View.OnClickListener { this.hidePopup() })
        (popView.findViewById<View?>(ViewIds.okBackground) as FrameLayout).setOnClickListener(View.OnClickListener { this.hidePopup() })

        // Any waiting popup still showing is removed, so the OK popup takes its place.
        popupContainer.removeAllViews()
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
        val animOverlay: Animation? = AnimationUtils.loadAnimation(activity, R.anim.fade_in_learning)
        popupContainer.startAnimation(animOverlay)
    }

    // ==================== Yes/No Popup ====================

    /**
     * Shows a Yes/No confirmation popup.
     *
     * @param message    the body message
     * @param title      the popup title
     * @param onClickYes executed when "Yes" is clicked
     */
    fun showYesNoPopup(message: String, title: String, onClickYes: () -> Unit) {
        val popView = activity.layoutInflater
            .inflate(R.layout.popup_yes_no, popupContainer, false)
        (popView.findViewById<View?>(ViewIds.yesNoMessage) as TextView).setText(
            message.capitalize()
        )
        (popView.findViewById<View?>(ViewIds.yesNoTitle) as TextView).setText(title.uppercase(Locale.getDefault()))
        Glide.with(activity.getApplicationContext()).load(R.drawable.bag).centerCrop().dontAnimate().into(popView.findViewById<View?>(ViewIds.yesNoImage) as ImageView)
        (popView.findViewById<View?>(ViewIds.yesButton) as TextView).setOnClickListener(View.OnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
            // The popup stays on screen after Yes. The callback must hide it or navigate away.
            onClickYes()
        })
        (popView.findViewById<View?>(ViewIds.noButton) as TextView).setOnClickListener(View.OnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
            // The No button repeats hidePopup's two steps directly.
            popupContainer.removeAllViews()
            popupContainer.setVisibility(View.GONE)
        })

        // The container is not cleared here, so a waiting popup still present stays beneath this
        // one until hidePopup runs.
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
        val animOverlay = AnimationUtils.loadAnimation(activity, R.anim.fade_in_learning)
        popupContainer.startAnimation(animOverlay)
    }

    // ==================== Helper ====================

    fun hidePopup() {
        // Public, so callers can dismiss a waiting popup, which has no close control of its own,
        // once their work finishes.
        popupContainer.removeAllViews()
        popupContainer.setVisibility(View.GONE)
    }
}
