/*
 * Closes a lesson. On first creation it adds the lesson's kmsWon to the user's stored kms, works
 * out the badge level reached and whether the next threshold was crossed, writes the new totals
 * into settings and the user repository, and records the unit or recap unit in UserUnitRepository.
 * Inputs come from the argument Bundle built by newInstance. The derived totals are kept in fields
 * and in saved instance state, so a recreated view reuses them without writing progress a second
 * time. After a success sound plays, the next button hands these numbers to the host through
 * ResultListener, or calls FinishListener when the unit closes a level.
 */
package app.lesson

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Language
import app.model.UserAccount
import app.progress.BadgeRepository
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R

class EndLessonFragment : Fragment() {

    /**
     * Kms needed for the next badge; once the level cap is reached it is set to kmsTotal, so no
     * threshold lies ahead.
     */
    private var nextThreshold = 0
    /**
     * The user's kms before the lesson plus kmsWon, computed in loadProgress or restored from
     * saved state.
     */
    private var kmsTotal = 0
    private var lessonMode = ""
    /**
     * Language lottery score after this lesson; a stored value of 9999 passes through unchanged.
     */
    private var unitProgress = 0
    private lateinit var currentLanguage: Language
    private lateinit var currentUser: UserAccount
    /**
     * Both listeners are set in onAttach from the host activity and cleared in onDetach, so a
     * click after detaching notifies no one.
     */
    private var resultListener: ResultListener? = null
    private var finishListener: FinishListener? = null

    /**
     * Arguments read in onCreate from the Bundle built by newInstance; the keys must match in both
     * places.
     */
    private var unitIndex = 0
    private var levelIndex = 0
    private var lessonType = ""
    private var revisionDifficulty = 0
    private var questionMode = ""
    private var unitViewsNb = 0
    private var kmsWon = 0

    private var player: MediaPlayer? = null

    /**
     * Derived in loadProgress and persisted in onSaveInstanceState together with kmsTotal and
     * unitProgress.
     */
    private var isLevelUp = false
    private var nextLevel = 0
    private var currentLevel = 0

    private fun loadProgress() {
        val userReached = currentUser.doneKms
        kmsTotal = userReached + kmsWon
        val badgeRepo = BadgeRepository(activity!!)
        // The level comes from the kms before this lesson, so the check below can tell whether
        // this lesson's kmsWon crosses the next badge.
        currentLevel = badgeRepo.getBadgeLimit(currentUser.doneKms)
        // At 64 or above the level is clamped to 64 and there is no next badge to reach, so no
        // level-up is reported.
        if (currentLevel >= 64) {
            currentLevel = 64
            isLevelUp = false
            nextThreshold = kmsTotal
            nextLevel = 64
        } else {
            nextLevel = currentLevel + 1
            nextThreshold = badgeRepo.getBadge(nextLevel).kms
            // Example: doneKms 90, kmsWon 20 and a next badge at 100 kms give kmsTotal 110, which
            // is at least 100, so isLevelUp is true.
            isLevelUp = kmsTotal >= nextThreshold
        }

        // UNIT_PROGRESS
        val courseCode = currentLanguage.courseCode
        val lotteryScoreLanguage = currentUser.getLanguageLotteryScore(courseCode)
        // Example: a stored score of 5 with kmsWon 20 becomes 25, while a stored 9999 stays 9999.
        unitProgress = if (lotteryScoreLanguage != 9999) {
            lotteryScoreLanguage + kmsWon
        } else lotteryScoreLanguage
    }

    private fun playSuccessSound() {
        // Any earlier sound is stopped first, so only one MediaPlayer is held at a time.
        releasePlayer()
        // If no resource is found, or creation throws, the screen stays silent; MediaPlayer.create
        // may also return null, which the safe call skips.
        val resId = LanguageHelper.findAudioResource(activity!!, "success_unit")
        if (resId != null) {
            try {
                player = MediaPlayer.create(activity, resId)
                player?.start()
            } catch (e: Exception) {
                // Sound not found or error
            }
        }
    }

    private fun bindButtons() {
        val buttonNext = requireView().findViewById<Button>(ViewIds.nextButton)
        buttonNext.setOnClickListener {
            // The sound stops before either listener is called.
            releasePlayer()
            // check if it was the end of the level
            if (unitIndex - (levelIndex - 1) * 12 == 12) {
                finishListener?.onFinished()
            } else {
                // unitProgress is passed as the tickets parameter of ResultListener.
                resultListener?.onLessonResult(currentLevel, nextLevel, kmsTotal, nextThreshold, isLevelUp, unitProgress)
            }
        }
    }

    private fun setupRecap() {
        val userRepo = UserRepository(activity!!)
        // Persists the user object that saveProgress has already updated with the new kms, level
        // and score.
        userRepo.updateUser(currentUser)
        // Each of the six recap types uses a computed recap unit index; every other lesson type is
        // tracked by unitIndex itself.
        if (lessonType == "mid_recap_written" || lessonType == "mid_recap_audio" || lessonType == "mid_recap_oral" || lessonType == "end_recap_written" || lessonType == "end_recap_audio" || lessonType == "end_recap_oral") {
            // Recap user units start at 10000, 100 per level, offset by recap kind, plus the difficulty
            var recapUserUnitIndex = 0
            // Offsets: mid written 10, mid audio or oral 20, end written 50, end audio or oral 60.
            // Example: levelIndex 3, end_recap_audio and revisionDifficulty 2 give 300 + 10000 +
            // 60 + 2 = 10362.
            if (lessonType.contains("mid")) {
                if (lessonType == "mid_recap_oral" || lessonType == "mid_recap_audio") {
                    val firstRecapLevelUserUnitIndex: Int = levelIndex * 100 + 10000 + 20
                    recapUserUnitIndex = firstRecapLevelUserUnitIndex + revisionDifficulty
                } else {
                    val firstRecapLevelUserUnitIndex: Int = levelIndex * 100 + 10000 + 10
                    recapUserUnitIndex = firstRecapLevelUserUnitIndex + revisionDifficulty
                }
            } else if (lessonType.contains("end")) {
                if (lessonType == "end_recap_oral" || lessonType == "end_recap_audio") {
                    val firstRecapLevelUserUnitIndex: Int = levelIndex * 100 + 10000 + 60
                    recapUserUnitIndex = firstRecapLevelUserUnitIndex + revisionDifficulty
                } else {
                    val firstRecapLevelUserUnitIndex: Int = levelIndex * 100 + 10000 + 50
                    recapUserUnitIndex = firstRecapLevelUserUnitIndex + revisionDifficulty
                }
            }
            DebugLog.log(this, "FOLLOW add recap level user unit index : $recapUserUnitIndex")
            val hasLevelRecapUserUnit = UserUnitRepository(activity!!).hasUserUnit(currentLanguage.sourceLanguage, currentLanguage.courseName, recapUserUnitIndex)
            DebugLog.log(this, "FOLLOW recap level user unit exists ?: $hasLevelRecapUserUnit")
            // The recap unit is added once; later recaps with the same level, kind and difficulty
            // leave it as it is.
            if (!hasLevelRecapUserUnit) UserUnitRepository(activity!!).addUserUnit(currentLanguage.sourceLanguage, currentLanguage.courseName, recapUserUnitIndex)
        } else {
            DebugLog.log(this, "FOLLOW - unit views nb : $unitViewsNb | question mode :$questionMode")
            val hasUserUnit = UserUnitRepository(activity!!).hasUserUnit(currentLanguage.sourceLanguage, currentLanguage.courseName, unitIndex)
            // A first viewing of a unit not yet stored adds it; a repeat viewing, or a unit
            // already stored, increments its view count instead.
            if (unitViewsNb == 0 && !hasUserUnit) UserUnitRepository(activity!!).addUserUnit(currentLanguage.sourceLanguage, currentLanguage.courseName, unitIndex)
            else if (unitViewsNb > 0 || hasUserUnit) UserUnitRepository(activity!!).incrementViews(currentLanguage.sourceLanguage, currentLanguage.courseName, unitIndex)
        }
    }

    private fun saveProgress() {
        // levelCount receives the unit index and curLevelIndex the level index, then the user
        // record in settings is replaced with the updated object.
        currentUser.levelCount = unitIndex
        currentUser.curLevelIndex = levelIndex
        currentUser.doneKms = kmsTotal
        currentUser.setLanguageLotteryScore(currentLanguage.courseCode, unitProgress)
        getSettings(activity!!).userRecord = currentUser
    }

    interface ResultListener {
        /**
         * Argument order: badge level before the lesson, next badge level, new kms total, next
         * threshold, level-up flag, then unit progress.
         */
        fun onLessonResult(level: Int, nextLevel: Int, kms: Int, nextThreshold: Int, isLevelUp: Boolean, tickets: Int)
    }

    interface FinishListener {
        fun onFinished()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement both interfaces; otherwise attaching throws and the
        // fragment cannot be shown.
        if (context !is ResultListener) {
            throw RuntimeException("$context must implement Listener")
        }
        resultListener = context
        if (context !is FinishListener) {
            throw RuntimeException("$context must implement Listener")
        }
        finishListener = context
    }

    override fun onDetach() {
        super.onDetach()
        resultListener = null
        finishListener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            unitIndex = it.getInt("unitIndex")
            levelIndex = it.getInt("levelIndex")
            lessonType = it.getString("lessonType", "")
            revisionDifficulty = it.getInt("revisionDifficulty")
            questionMode = it.getString("questionMode", "")
            unitViewsNb = it.getInt("unitViewsNb")
            kmsWon = it.getInt("kmsWon")
        }
        // Only derived values are restored here; the inputs come again from arguments, which the
        // framework keeps across recreation.
        savedInstanceState?.let {
            kmsTotal = it.getInt("kmsTotal")
            unitProgress = it.getInt("unitProgress")
            currentLevel = it.getInt("currentLevel")
            nextLevel = it.getInt("nextLevel")
            nextThreshold = it.getInt("nextThreshold")
            isLevelUp = it.getBoolean("isLevelUp")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("kmsTotal", kmsTotal)
        outState.putInt("unitProgress", unitProgress)
        outState.putInt("currentLevel", currentLevel)
        outState.putInt("nextLevel", nextLevel)
        outState.putInt("nextThreshold", nextThreshold)
        outState.putBoolean("isLevelUp", isLevelUp)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Caches are cleared before currentUser and currentLanguage are read, and every later step
        // depends on those two values.
        getSettings(activity!!).clearCaches()
        currentUser = getSettings(activity!!).getOrCreateUserRecord()
        currentLanguage = getSettings(activity!!).resolveOffer()
        lessonMode = if (unitViewsNb > 0) "review" else "first_time"
        // Order matters: progress is computed, stored in settings, then setupRecap persists the
        // updated user through UserRepository before the buttons become usable.
        // A view made again from saved state (e.g. on rotation) shows the progress already saved.
        if (savedInstanceState == null) {
            loadProgress()
            saveProgress()
            setupRecap()
        }
        // Buttons and the sound are set up on every view creation, including restored ones.
        bindButtons()
        playSuccessSound()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_end_lesson_kids, container, false)
    }

    override fun onDestroyView() {
        // The sound is stopped whenever the view is destroyed, not only when the next button is
        // clicked.
        releasePlayer()
        super.onDestroyView()
    }

    /**
     * Public; after the first call player is null, so repeated calls do nothing.
     */
    fun releasePlayer() {
        if (player != null) {
            player?.stop()
            player?.reset()
            player?.release()
            player = null
        }
    }

    companion object Factory {
        /**
         * The keys written here are the ones onCreate reads; a key renamed on one side only reads
         * back as 0 or an empty string.
         */
        fun newInstance(unitIndex: Int, levelIndex: Int, lessonType: String, revisionDifficulty: Int, questionMode: String, unitViewsNb: Int, kmsWon: Int): EndLessonFragment {
            val fragment = EndLessonFragment()
            val args = Bundle()
            args.putInt("unitIndex", unitIndex)
            args.putInt("levelIndex", levelIndex)
            args.putString("lessonType", lessonType)
            args.putInt("revisionDifficulty", revisionDifficulty)
            args.putString("questionMode", questionMode)
            args.putInt("unitViewsNb", unitViewsNb)
            args.putInt("kmsWon", kmsWon)
            fragment.arguments = args
            return fragment
        }
    }
}
