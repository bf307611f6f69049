/*
 * Runs a screen where the user enters a friend's referral code and, if the code is accepted,
 * receives a reward. onCreate loads the stored user record and offer, works out the user's own
 * code and wires two buttons: one goes to the referrals tab of the main screen, the other opens a
 * code-entry popup. Sending a code first passes a rate limit kept in settings (sinceTime and
 * updatedAt). submitReferralCode then shows a waiting popup and, two seconds later, either an info
 * popup or onReferralAccepted, which saves the code, grants a reward chosen by referralCount and
 * shows a success popup with a sound. All popups are placed in the ui_popup_container frame.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.adapters.ReferenceLevelsAdapter
import app.model.Language
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.LanguageHelper
import app.progress.ReferralCodes
import app.progress.UserRepository
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Calendar
import java.util.Locale

class Activity_Referrals : AppCompatActivity() {

    /**
     * Stays null in the shown code, so the safe calls in refreshAdapter do nothing until it is
     * assigned.
     */
    private var adapter: ReferenceLevelsAdapter? = null
    /**
     * Holds at most one player; playSuccessSound and onDestroy release it through releasePlayer.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The user's own code, compared against input so users cannot redeem themselves.
     */
    private var referralCode = ""
    /**
     * Loaded in onCreate and mutated in place by saveCode and applyReward, then written back to
     * settings and UserRepository.
     */
    private var userProfile = UserAccount()
    /**
     * Supplies sourceLanguage for reward lookup and courseCode for the lottery score.
     */
    private var sessionInfo = Language()

    /**
     * Each navigation helper finishes this activity, so back does not return to the referral
     * screen.
     */
    private fun openMainMinimal() {
        startActivity(
            Intent(this, Activity_Main_Minimal::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openLottery() {
        startActivity(
            Intent(this, Activity_Lottery::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openReferralsTab() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        // The "referrals" extra is read by Activity_Main_Minimal to choose which fragment to show.
        intent.putExtra("target_fragment", "referrals")
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * The user's own code is answered at once, with no waiting popup and no delay.
     */
    private fun submitReferralCode(code: String) {
        if (code == referralCode) {
            showInfoPopup("Ceci est ton code. Pour parrainer un ami, il faut entrer le code de ton ami.")
        } else {
            val isValid = ReferralCodes().isValidCode(code)
            // Only valid codes are checked for reuse, and reuse takes priority over acceptance in
            // the delayed branch.
            val isUsed = if (isValid) userProfile.isRefCodeUsed(code) else false
            // The result is delivered after 2000 ms, so the waiting popup shown below stays
            // visible until the info or success popup replaces it.
            Handler().postDelayed({
                if (isUsed) {
                    showInfoPopup("Code déjà utilisé")
                } else if (isValid) {
                    onReferralAccepted(code)
                } else {
                    showInfoPopup("Code entré invalide")
                }
            }, 2000)
            // Runs immediately, because the posted block only runs later.
            showVerifyingPopup()
        }
    }

    /**
     * The attempt counter is reset first, so a success does not count toward the three-attempt
     * lock.
     */
    private fun onReferralAccepted(code: String) {
        resetAttemptCounter()
        saveCode(code)
        applyReward()
        refreshAdapter()
        showSuccessPopup()
        playSuccessSound()
    }

    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun playSuccessSound() {
        // Releases any previous player so that repeated successes do not leak players.
        releasePlayer()
        LanguageHelper.findAudioResource(this, "success_unit")?.let { resId ->
            try {
                mediaPlayer = MediaPlayer.create(this, resId)
                mediaPlayer?.start()
            } catch (e: Exception) {
                // Playback failures are ignored
            }
        }
    }

    /**
     * The adapter gets the same mutated userProfile object, then redraws every row.
     */
    private fun refreshAdapter() {
        adapter?.setCurrentUser(userProfile)
        adapter?.notifyDataSetChanged()
    }

    /**
     * sinceTime starts a new lock window and updatedAt is used as the attempt count, back to zero.
     */
    private fun resetAttemptCounter() {
        getSettings(this).sinceTime = System.currentTimeMillis()
        getSettings(this).updatedAt = 0L
    }

    /**
     * Stop, reset and release in that order, then null out so that later calls skip it.
     */
    private fun releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun setupViews() {
        // Starts hidden; the popups make it visible when they add their view.
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        
        findViewById<TextView>(R.id.CatName).text =
            "Enregistrer un ami".uppercase(Locale.getDefault())

        // The blink animation starts, but navigation happens immediately and this activity
        // finishes.
        findViewById<Button>(R.id.next).setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.blink))
            openReferralsTab()
        }

        findViewById<Button>(R.id.prev).setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.blink))
            showEnterCodePopup()
        }

        Glide.with(this).load(R.drawable.bag).centerCrop().dontAnimate()
            .into(findViewById<ImageView>(R.id.icon))
    }

    private fun showEnterCodePopup() {
        // Inflated with attachToRoot false, so it is added to the container explicitly further
        // down.
        val popup = layoutInflater.inflate(R.layout.popup_ref_input, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        popup.findViewById<TextView>(R.id.CatName).text =
            "Parrainage".uppercase(Locale.getDefault())
        popup.findViewById<TextView>(R.id.ok).text = "Entre le code de ton ami :"
        popup.findViewById<EditText>(R.id.code).hint = "ex: PAA5Y123"

        Glide.with(applicationContext).load(R.drawable.bag).centerCrop().dontAnimate()
            .into(popup.findViewById<ImageView>(R.id.icon))

        // Clears the container, which removes this popup and anything else in it.
        popup.findViewById<Button>(R.id.cancel).setOnClickListener {
            hideKeyboard()
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }

        popup.findViewById<Button>(R.id.send).setOnClickListener {
            // Input is locked for 2 minutes once 3 attempts have been made
            var isLocked = false
            // A sinceTime of 0 means no window has started yet, so one is opened with count 0.
            if (getSettings(this).sinceTime == 0L) {
                resetAttemptCounter()
            } else if (getSettings(this).updatedAt >= 3) {
                val elapsedTime = System.currentTimeMillis() - getSettings(this).sinceTime
                if (elapsedTime / 1000 / 60 < 2) {
                    isLocked = true
                } else {
                    resetAttemptCounter()
                }
            }

            if (!isLocked) {
                // Counts every unlocked send, whatever the result; after a reset this makes it 1.
                getSettings(this).updatedAt++
                submitReferralCode(popup.findViewById<EditText>(R.id.code).text.toString())
            } else {
                showInfoPopup("Trop de tentatives. Attends quelques minutes avant de réessayer.")
            }
        }

        // Added without clearing the container first, unlike the info and success popups.
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(
            AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.fade_in_learning)
        )
    }

    private fun showVerifyingPopup() {
        hideKeyboard()
        val messages = arrayOf("Vérification", "Envoi du code au serveur", "pour vérification")
        // DialogPopups draws the waiting popup into the same container that the later result popup
        // clears.
        val alert = DialogPopups(this, findViewById<FrameLayout>(R.id.ui_popup_container))
        alert.showWaitingPopup(messages)
    }

    private fun showInfoPopup(message: String) {
        hideKeyboard()
        // Each info popup replaces whatever is in the container, including the waiting popup.
        val popup = layoutInflater.inflate(R.layout.popup_ok, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        popup.findViewById<TextView>(R.id.ok).text = message.capitalize()
        popup.findViewById<TextView>(R.id.CatName).text =
            "Information".uppercase(Locale.getDefault())

        Glide.with(applicationContext).load(R.drawable.bag).centerCrop().dontAnimate()
            .into(popup.findViewById<ImageView>(R.id.icon))

        // Both the mdp text and the popMenu frame dismiss the popup the same way.
        popup.findViewById<TextView>(R.id.mdp).setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }

        popup.findViewById<FrameLayout>(R.id.popMenu).setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }

        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(
            AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.fade_in_learning)
        )
    }

    private fun showSuccessPopup() {
        hideKeyboard()
        val popup = layoutInflater.inflate(R.layout.popup_ref_success, findViewById<FrameLayout>(R.id.ui_popup_container), false)
        popup.findViewById<TextView>(R.id.success_title).text = "Ami parrainé !".uppercase(Locale.getDefault())

        // Both labels are looked up from the current referralCount and the next one, using the
        // course's source language.
        val currentRef = LanguageHelper.getCertificateReward(userProfile.referralCount, sessionInfo.sourceLanguage)
        val nextRef = LanguageHelper.getCertificateReward(userProfile.referralCount + 1, sessionInfo.sourceLanguage)

        popup.findViewById<TextView>(R.id.reward_intro).text = "Pour te remercier, tu reçois :"
        popup.findViewById<TextView>(R.id.ht).text = currentRef.label
        // The progress bar is set to a fixed 20, whatever the count.
        popup.findViewById<ProgressBar>(R.id.barre).progress = 20

        // Below 15 the next reward's label is shown; at 15 or more it says every gift is unlocked.
        if (userProfile.referralCount < 15) {
            popup.findViewById<TextView>(R.id.extra1).text = "Prochain cadeau :"
            popup.findViewById<TextView>(R.id.extra2).text = nextRef.label
        } else {
            popup.findViewById<TextView>(R.id.extra1).text = "Tu as débloqué tous les cadeaux"
            popup.findViewById<TextView>(R.id.extra2).text = ""
        }

        popup.findViewById<Button>(R.id.go).setOnClickListener {
            // The threshold 50 matches the cap applied to the lottery score in applyReward.
            if (userProfile.getLanguageLotteryScore(sessionInfo.courseCode) >= 50) {
                openLottery()
            } else {
                openMainMinimal()
            }
        }

        // Unlike showInfoPopup, the container's visibility is not set here; it stays visible from
        // the previous popup.
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(
            AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.fade_in_learning)
        )

        // One animation instance drives both the photo and the title, so they zoom together with
        // an overshoot.
        val zoom = AnimationUtils.loadAnimation(this@Activity_Referrals, R.anim.zoom_in)
        zoom.interpolator = OvershootInterpolator()
        popup.findViewById<ImageView>(R.id.photo).startAnimation(zoom)
        popup.findViewById<TextView>(R.id.success_title).startAnimation(zoom)
    }

    private fun applyReward() {
        // The reward is chosen from referralCount as it currently stands; a codeName other than
        // these three grants nothing.
        val reward = LanguageHelper.getCertificateReward(userProfile.referralCount, sessionInfo.sourceLanguage)

        when (reward.codeName) {
            "free_app" -> {
                // These fixed values mark the subscription as one granted by referral.
                userProfile.clientId = "android_referrals"
                userProfile.subscriptionToken = "sub_referrals"
                userProfile.subscriptionName = "sub_referrals"

                val currentCal = Calendar.getInstance()
                currentCal.add(Calendar.YEAR, 1)

                // The end date is one year from now in epoch seconds stored as Int, for example
                // 1,700,000,000,000 ms giving 1,700,000,000 plus a year.
                userProfile.subscriptionEndDate = (currentCal.timeInMillis / 1000).toInt()
                userProfile.isSubscribed = true

                getSettings(this).setUserRecord(userProfile)
                UserRepository(this).updateUser(userProfile)
            }
            
            "certification" -> {
                // For this reward, count holds the certification id.
                val certId = reward.count
                var alreadyBought = false
                
                // certificationsPurchased is a comma-separated list. For "3,7" and id 7 nothing is
                // recorded; an empty string skips the split.
                if (userProfile.certificationsPurchased.isNotEmpty()) {
                    val certsArray = userProfile.certificationsPurchased.split(",")
                    alreadyBought = certsArray.contains(certId.toString())
                }

                if (!alreadyBought) {
                    getSettings(this).recordPurchase(certId)
                }
            }
            
            "kms_won" -> {
                // For this reward, count is the number of kms won.
                val prizeKms = reward.count
                var updatedScore = userProfile.getLanguageLotteryScore(sessionInfo.courseCode) + prizeKms
                
                // Example: a score of 45 plus 10 kms is capped to 50, while doneKms below still
                // gains the full 10.
                if (updatedScore > 50) updatedScore = 50

                userProfile.doneKms += prizeKms
                userProfile.setLanguageLotteryScore(sessionInfo.courseCode, updatedScore)

                getSettings(this).setUserRecord(userProfile)
                UserRepository(this).updateUser(userProfile)
            }
        }
    }

    private fun saveCode(code: String) {
        // Stored so that isRefCodeUsed rejects this code next time, then saved locally and through
        // the repository.
        userProfile.addUsedRefCode(code)

        getSettings(this).setUserRecord(userProfile)
        UserRepository(this).updateUser(userProfile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referrals)

        // Load cached persisted user data
        userProfile = getSettings(this).getOrCreateUserRecord()
        // Gives sessionInfo, whose language and course code drive rewards and the lottery check.
        sessionInfo = getSettings(this).resolveOffer()

        // Needed before any submission, since submitReferralCode compares input against it.
        referralCode = ReferralCodes().getReferralCode(this, userProfile)
        setupViews()

        // Logs a code from generateCode for debugging; it is not used by the entry flow.
        DebugLog.log(this, "FOLLOW - valid code : " + ReferralCodes().generateCode())
    }

    override fun onDestroy() {
        // Releases any playing sound before the activity is torn down.
        releasePlayer()
        super.onDestroy()
    }
}
