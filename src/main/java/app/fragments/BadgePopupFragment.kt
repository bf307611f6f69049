/*
 * Shows a popup with the user's badge progress: the badge reached, its rank out of 64, the
 * distance to the next badge and a progress bar, then fades the badge card in. onCreateView
 * inflates the layout, and onViewCreated fills every view from BadgeRepository before starting the
 * entrance animation. The content is therefore set while the views are still visible, then hidden,
 * and then shown animated 200 ms later. The constructor account, or the saved one, is read once
 * per view.
 */
package app.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.BadgeRepository
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import app.utils.StringUtils

/**
 * The account is passed to the constructor, and only its kms value is read. A popup that the
 * system makes again after a restore gets no account, and reads the saved user's.
 */
class BadgePopupFragment(private var oCurrentUser: UserAccount? = null) : Fragment() {

    /**
     * Loaded in startAppearAnimation before the delayed runnable reads it; being lateinit, it must
     * not be read earlier.
     */
    private lateinit var appearAnimation: Animation

    private fun displayBadgeProgress() {
        val oCurrentUser = oCurrentUser ?: getSettings(activity!!).getOrCreateUserRecord()
        val badgeRepo = BadgeRepository(activity!!)
        val userKms = oCurrentUser.kms
        // The index returned is treated as the badge already earned and the next index as the
        // target, e.g. 10 shows badge 10's name and "10 / 64" and measures the distance to badge
        // 11.
        var previousBadgeIndex = badgeRepo.getBadgeLimit(userKms)
        var currentBadgeIndex = previousBadgeIndex + 1
        // ✅ Le nombre de badges est limité à 64
        if (previousBadgeIndex >= 64) {
            // Clamping both indexes to 64 makes them equal, which sends the code below into the
            // full-bar branch.
            previousBadgeIndex = 64
            currentBadgeIndex = 64
        }

        val previousBadge = badgeRepo.getBadge(previousBadgeIndex)
        val currentBadge = badgeRepo.getBadge(currentBadgeIndex)

        view?.findViewById<TextView?>(ViewIds.badgeNameText)?.text = StringUtils.toDisplayText(previousBadge.badgeLabel)

        val text2 = if (previousBadgeIndex >= 64) "64 / 64" else previousBadgeIndex.toString() + " / 64"
        view?.findViewById<TextView?>(ViewIds.badgeCountText)?.text = text2

        // E.g. next badge at 500 kms and a user at 420 gives 80; a negative value means the user
        // is already past it.
        var kmsRemaining = currentBadge.kms - oCurrentUser.kms

        // ✅ Gestion du message selon l'état de progression
        if (kmsRemaining < 0 || previousBadgeIndex == currentBadgeIndex) {
            // When there is no distance left to the next badge, or the last badge is held, the bar
            // is shown full.
            view?.findViewById<TextView>(ViewIds.remainingKmsText)?.text = activity!!.getString(R.string.profile_badge_no_badges_remaining)
            view?.findViewById<ProgressBar>(ViewIds.badgeProgressBar)?.max = 100
            view?.findViewById<ProgressBar>(ViewIds.badgeProgressBar)?.progress = 100
        } else {
            val text = activity!!.getString(R.string.profile_badge_kms_remaining)
            // The format string's placeholder receives the remaining distance as text.
            view?.findViewById<TextView>(ViewIds.remainingKmsText)?.text = String.format(text, kmsRemaining.toString())

            var percentageToCompleteBadge = (currentBadge.kms - oCurrentUser.kms).toFloat()
            var completionPercentage = (currentBadge.kms - previousBadge.kms).toFloat()
            // Fraction of the gap between the two badges already covered: previous 300, next 500,
            // user 420 gives (200 − 80) / 200 = 0.6.
            completionPercentage = (completionPercentage - percentageToCompleteBadge) / completionPercentage
            view?.findViewById<ProgressBar>(ViewIds.badgeProgressBar)?.max = 100
            // toInt truncates, so 0.599 becomes 59, not 60.
            view?.findViewById<ProgressBar>(ViewIds.badgeProgressBar)?.progress = (completionPercentage * 100).toInt()
        }


        // ✅ Affichage de l'image du nouveau badge
        var imgBadgeResId = LanguageHelper.getBadgeImage(activity!!, previousBadgeIndex)
        // The image resource can be null, and then the layout's own image stays.
        if (imgBadgeResId != null) {
            view?.findViewById<ImageView>(ViewIds.badgeImage)?.setImageResource(imgBadgeResId)
        }

    }

    // ✅ Préparer et charger les animations
    private fun startAppearAnimation() {
        appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.appear_up_badge)
        // Hiding both views first keeps them from showing unanimated during the 200 ms delay.
        requireView().findViewById<ConstraintLayout>(ViewIds.badgeLayout).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.badgeImage).visibility = View.INVISIBLE

        // With no looper argument the Handler posts to the calling thread, here the main thread of
        // onViewCreated.
        val handler = Handler()
        handler.postDelayed({
            // view may be null if the view was destroyed within the delay; each call then does
            // nothing.
            view?.findViewById<ConstraintLayout>(ViewIds.badgeLayout)?.startAnimation(appearAnimation)
            view?.findViewById<ImageView>(ViewIds.badgeImage)?.startAnimation(appearAnimation)
            view?.findViewById<ConstraintLayout>(ViewIds.badgeLayout)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(ViewIds.badgeImage)?.visibility = View.VISIBLE
        }, 200)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Content is filled before the animation hides and then reveals it.
        displayBadgeProgress()
        startAppearAnimation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewFinal = inflater.inflate(R.layout.popup_badges3, container, false)
        return viewFinal
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
