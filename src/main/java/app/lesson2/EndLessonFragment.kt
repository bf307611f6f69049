package app.lesson2

import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Language
import app.model.UserAccount
import app.progress.LanguageHelper
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R

/**
 * Fragment shown at the end of a lesson or review.
 */
class EndLessonFragment: Fragment() {
    private var unitIndex = 0              // The current unit index
    private var levelIndex = 0             // The level index
    private var percentageReviewed = 0    // To store the review status for this lesson
    private var mediaPlayer: MediaPlayer? = null              // The player for the success sound
    private var langSystem: Language? = null  // The owner's current language system
    private var progressTracker: UserAccount? = null           // Store a progress instance
    private var listener: Listener? = null                    // The parent listener
    private var lessonType: String = ""                        // Store the lesson type
    private var category: String = ""                          // The level category of the current course
    private var levelCount: Int = 1                        // Store the level count
    /**
     * Units into the current level, e.g. unitIndex 7, levelCount 5, levelIndex 2 gives 7 - 5 * 1 =
     * 2. In the beginner scheme, 13 becomes 13 - (12 / 3) = 9; integer division truncates, so 1 or
     * 2 stay unchanged.
     */
    private var remainingScore: Int = 1                        // Store the remaining score to reach

    companion object {
        /**
         * The values travel in the arguments bundle so the fragment rebuilds with them after
         * recreation. These keys must match the ones read in onCreate.
         */
        fun newInstance(
            unitIndex: Int,
            levelIndex: Int,
            lessonType: String,
            percentageReviewed: Int
        ) = EndLessonFragment().apply {
            // Store all unitIndex, levelIdx and lesson type.
            arguments = Bundle().apply {
                // The current unit index
                putInt("unitIndex", unitIndex)
                // The current level idx
                putInt("levelIndex", levelIndex)
                // The current lesson type
                putString("lessonType", lessonType)
                // The percentage reviewed
                putInt(
                    "percentageReviewed",
                    percentageReviewed)
            }
        }
    }

    /**
     * Without arguments, the fields keep their defaults: indexes 0, empty type and 0 percent. An
     * empty type leads to the revision-ended popup and an increment of the view count for unit 0.
     */
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        // Parse arguments
        arguments?.let {
            // Get the unit and level indexes
            unitIndex = it.getInt("unitIndex")
            levelIndex = it.getInt("levelIndex")
            // Get the lesson type
            lessonType = it.getString("lessonType", "")
            // Get the percentage reviewed
            percentageReviewed = it.getInt("percentageReviewed")
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        // Inflate the layout
        return inflater.inflate(R.layout.fragment_end_lesson, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // Settings are refreshed before the account and language are read, so both reflect the
        // latest stored state. A missing current language throws at the !! below.
        super.onViewCreated(view, savedInstanceState)

        // Refresh the settings
        getSettings(requireActivity()).refresh()

        // Get our progress tracker
        progressTracker = getSettings(requireActivity()).userAccount

        // Assign the owner's current language system
        langSystem = getSettings(requireActivity()).currentLanguage

        // Get the current level system
        category = LanguageHelper.getLevelFromCode(langSystem!!.courseName)

        // Get the level count
        levelCount = LanguageHelper.getLevelBonus(category)

        // Calculate the remaining score before reaching the given level
        remainingScore = (unitIndex - (levelCount * (levelIndex - 1)))

        // Check if this is the beginner scheme
        if (category == "beginner") {
            // Beginner mode reduces the remaining score by a third of the rest
            remainingScore -= ((remainingScore - 1) / 3)
        }

        // Save the review result, once: a view made again from saved state was counted already
        if (savedInstanceState == null) saveReviewResult()

        // Play the lesson completion sound
        playSuccessSound()

        // Check if lesson was a review
        if (lessonType != "all_lessons_review" && lessonType != "all_lessons_review_audio") {
            // Show the revision ended popup
            showRevisionEndedPopup()
        } else {
            // Show the score popup
            showScorePopup()
        }
    }

    /**
     * Releasing here stops the sound once the fragment leaves its host. Clearing the listener
     * makes later button clicks do nothing, because every call goes through listener?.
     */
    override fun onDetach() {
        super.onDetach()
        // Stop all the sound
        releasePlayer()
        listener = null
    }

    /**
     * Save the review result
     */
    private fun saveReviewResult() {
        // Check if any review
        if (lessonType != "all_lessons_review" && lessonType != "all_lessons_review_audio") {
            // Record the unit for the current language
            UserUnitRepository(requireActivity()).incrementViews(
                langSystem!!.sourceLanguage,
                langSystem!!.courseName,
                unitIndex)
        }
    }

    /**
     * Show the review ended popup
     */
    private fun showRevisionEndedPopup() {
        // Inflate the view
        val popupView = layoutInflater.inflate(
            R.layout.popup_end_default,
            requireView().findViewById(ViewIds.popupContainer),
            false)

        // Set the texts
        popupView.findViewById<TextView>(ViewIds.congratsText).text =
            getString(R.string.word_congrats)
        popupView.findViewById<TextView>(ViewIds.revisionEndedText).text =
            getString(R.string.revision_ended)
        popupView.findViewById<TextView>(ViewIds.revisionEndedDesc1).text =
            getString(R.string.revision_ended_desc1)
        popupView.findViewById<TextView>(ViewIds.revisionEndedDesc2).text =
            getString(R.string.revision_ended_desc2)

        // The skip button is hidden, so continue is the only way out of this popup.
        popupView.findViewById<Button>(ViewIds.skipButton).visibility =
            View.GONE

        // Continue only notifies the parent; this popup never removes the fragment itself.
        popupView.findViewById<Button>(ViewIds.continueButton).
            setOnClickListener {
                // Blink the item
                it.startAnimation(
                    AnimationUtils.loadAnimation(requireContext(), R.anim.blink))

                // Tell the parent to continue
                listener?.onContinue()
            }

        // Clear existing views to prevent stacking
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .removeAllViews()

        // Add the new view to the container
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .addView(popupView)

        // Make the container visible
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .visibility = View.VISIBLE

        // Animate the popup container
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .startAnimation(
                AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in_learning)
            )
    }

    /**
     * Show the score popup
     */
    private fun showScorePopup() {
        // Inflate the view
        val popupView = layoutInflater.inflate(
            R.layout.popup_end_score,
            requireView().findViewById(ViewIds.popupContainer),
            false)

        // Show the primary button
        popupView.findViewById<Button>(ViewIds.primaryButton).visibility = View.VISIBLE

        // Set the texts
        popupView.findViewById<TextView>(ViewIds.scoreTitle).text =
            getString(R.string.end_revision_part_title)

        // Check if the review can be continued
        if (percentageReviewed == 100) {
            // Show the text
            popupView.findViewById<TextView>(ViewIds.scoreDesc1).text =
                getString(R.string.end_revision_part_end_desc1)
            // Only exactly 100 counts as complete; any other value, including values above 100,
            // takes the continue branch. The secondary text is still set even though the button is
            // hidden.
            popupView.findViewById<TextView>(ViewIds.scoreDesc2).text =
                getString(R.string.end_revision_part_end_desc2)
            // Hide the secondary button
            popupView.findViewById<Button>(ViewIds.secondaryButton).visibility = View.GONE
            // Set the text of the primary button
            popupView.findViewById<Button>(ViewIds.primaryButton).text = getString(R.string.word_close)
            // Set the text of the secondary button
            popupView.findViewById<Button>(ViewIds.secondaryButton).text = getString(R.string.word_stop)
        } else {
            // Show the text
            popupView.findViewById<TextView>(ViewIds.scoreDesc1).text =
                getString(R.string.end_revision_part_desc1)
            popupView.findViewById<TextView>(ViewIds.scoreDesc2).text =
                getString(R.string.end_revision_part_desc2)
            // Show the secondary button
            popupView.findViewById<Button>(ViewIds.secondaryButton).visibility = View.VISIBLE
            // Set the text of the primary button
            popupView.findViewById<Button>(ViewIds.primaryButton).text = getString(R.string.learn_middle_continue_btn)
            // Set the text of the secondary button
            popupView.findViewById<Button>(ViewIds.secondaryButton).text = getString(R.string.word_stop)
        }

        // onContinue always fires first. The fragment removes itself only when the review is
        // unfinished; at exactly 100 it stays, and the parent handles what follows.
        popupView.findViewById<Button>(ViewIds.primaryButton).
            setOnClickListener {
                // Blink the item
                it.startAnimation(
                    AnimationUtils.loadAnimation(requireContext(), R.anim.blink))

                // Tell the parent to continue
                listener?.onContinue()

                // Check if the review can be continued
                if (percentageReviewed != 100) {
                    // Close the fragment
                    fragmentManager?.beginTransaction()
                        ?.remove(this)
                        ?.commit()
                }
            }

        // The secondary button only reports onStop; the fragment never removes itself on this
        // path.
        popupView.findViewById<Button>(ViewIds.secondaryButton).
            setOnClickListener {
                // Blink the item
                it.startAnimation(
                    AnimationUtils.loadAnimation(requireContext(), R.anim.blink))
                // Tell the parent to stop
                listener?.onStop()
            }

        // Clear existing views to prevent stacking
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .removeAllViews()

        // Add the new view to the container
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .addView(popupView)

        // Make the container visible
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .visibility = View.VISIBLE

        // Animate the popup container
        requireView()
            .findViewById<FrameLayout>(ViewIds.popupContainer)
            .startAnimation(
                AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in_learning)
            )

        // Animate the score text
        ValueAnimator.ofInt(0, percentageReviewed).apply {
            // Counts from 0 to percentageReviewed over 2000 ms, e.g. 0% rising to 75%. A value of
            // 0 shows 0% throughout.
            duration = 2000 // 2 seconds
            // popupView is captured here, so every frame writes to the popup that started the
            // animation.
            addUpdateListener { updateScoreAnimation(popupView, it) }
        }.start()
    }

    /**
     * Update the score text for the given animator
     * @param popupView The target popupView
     * @param animation The animator
     */
    private fun updateScoreAnimation(popupView: View, animation: ValueAnimator) {
        // animatedValue holds an Int here because the animator was built with ofInt, so the text
        // reads like "42%".
        popupView.findViewById<TextView>(ViewIds.scorePercent).text =
            "${animation.animatedValue}%"
    }

    /**
     * Play the current success sound once the user finishes the lesson
     */
    private fun playSuccessSound() {
        // Release any previous instance
        releasePlayer()

        // Set the sound file
        val soundIntro = LanguageHelper.findAudioResource(
            requireActivity(), "success_mid")

        // Check if the sound is set
        if (soundIntro != null) {
            // MediaPlayer.create returns null when it cannot load the resource, so start is
            // skipped. Exceptions are swallowed so a sound failure never blocks the end screen.
            try {
                // Initialize the player
                mediaPlayer = MediaPlayer.create(requireActivity(), soundIntro)
                // Start the player
                mediaPlayer?.start()

            } catch (e: Exception) {
                // Playback errors are ignored
            }
        }
    }

    /**
     * Release the current player
     */
    fun releasePlayer() {
        // Stop the instance if necessary
        if (mediaPlayer != null) {
            // Setting the field to null makes repeated calls no-ops, so playSuccessSound can call
            // this safely before creating a new player.
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Interface listener to update the fragment holding container
     */
    interface Listener {
        // Tell the parent to continue
        fun onContinue()
        // Tell the parent to stop
        fun onStop()
    }

    /**
     * The listener comes from the attached context, usually the activity, not a parent fragment. A
     * context that does not implement Listener fails at attach time, before any view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The activity that creates an instance of this fragment
        // must implement the listener to communicate with it
        listener = context as? Listener ?:
            throw RuntimeException(
                "$context must implement Listener"
            )
    }
}
