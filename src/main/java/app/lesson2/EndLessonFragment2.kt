/*
 * Shows the screen that follows a finished lesson, chooses which reward or summary popup to
 * display, and records the result. onCreate reads the Bundle written by newInstance. onViewCreated
 * then works out where the unit sits in its level, updates and saves the user's distance and level
 * progress, marks the unit as seen or viewed again, plays a success sound and calls showEndPopup.
 * Every popup is inflated into the same popupContainer, and the companion's click handlers take
 * the fragment as a parameter to move to the next popup or to call the host's Listener. Only the
 * five progress values are kept in onSaveInstanceState; the rest is rebuilt from the arguments and
 * settings.
 */
package app.lesson2

import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.KnowledgeCardAdapter
import app.billing.ViewIds
import app.model.City
import app.model.Expression
import app.model.Language
import app.model.Lesson
import app.model.UserAccount
import app.progress.AnalyticsLogger
import app.progress.ArticleRepository
import app.progress.BadgeRepository
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.util.Locale

/**
 * Build instances through newInstance so that onCreate finds its arguments. The host context must
 * implement Listener, or onAttach throws.
 */
class EndLessonFragment2 : Fragment() {

    /**
     * Callbacks to the host. onLessonFinished is called from the video card, onRepeatLesson from
     * the repeat buttons, and openScreen with "main" or "revision".
     */
    interface Listener {
        fun onLessonFinished()
        fun onRepeatLesson()
        fun openScreen(screen: String)
    }

    /**
     * Besides newInstance, holds the click handlers as static functions that receive the fragment
     * explicitly. Because the companion is inside the class, they can reach its private fields and
     * methods. Each handler first starts the blink animation on the clicked view and then acts at
     * once, without waiting for the animation to end.
     */
    companion object Factory {

        /**
         * Every key written here has to match the key that onCreate reads back. A mismatch
         * silently gives 0 or "" there.
         */
        fun newInstance(
            unitIndex: Int,
            levelIndex: Int,
            lessonType: String,
            seed: Int,
            questionMode: String,
            unitViewsNb: Int,
            kmsWon: Int,
            rightAnswerRatio: Int
        ): EndLessonFragment2 {

            val fragment = EndLessonFragment2()

            // The Bundle is kept by the fragment framework and handed back after recreation, so
            // these values reach onCreate again.
            val args = Bundle().apply {
                putString("lessonType", lessonType)
                putString("questionMode", questionMode)
                putInt("unitIndex", unitIndex)
                putInt("levelIndex", levelIndex)
                putInt("unitViewsNb", unitViewsNb)
                putInt("kmsWon", kmsWon)
                putInt("rightAnswerRatio", rightAnswerRatio)
            }

            fragment.arguments = args

            return fragment
        }

        /**
         * For intermediate levels the culture card leads back to the knowledge-card popup; any
         * other level name moves on through advanceLesson.
         */
        private fun onCultureCardClick(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            if (frag.levelName == "intermediate") {
                frag.showKnowledgeCardPopup()
            } else {
                frag.advanceLesson()
            }
        }

        /**
         * The score popup's only visible button continues the usual end-of-lesson sequence.
         */
        private fun onScoreNext(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * Notifies the host before removing this fragment, so the host can start the repeat while
         * this screen is still attached. If fragmentManager is null, nothing is removed. Every
         * repeat button wired to a handler like this is set to View.GONE when its popup is built.
         */
        private fun onScoreRepeat(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.listener?.onRepeatLesson()
            frag.fragmentManager?.beginTransaction()?.remove(frag)?.commit()
        }

        /**
         * Runs on every frame of the score animation. animatedValue is the animator's current Int,
         * ending at the exact ratio, for example "80%" when rightAnswerRatio is 80.
         */
        private fun revealScore(popupView: View, pointsEarned: ValueAnimator) {
            popupView.findViewById<TextView>(ViewIds.scorePercent).text = "${pointsEarned.animatedValue}%"
        }

        /**
         * Posted 100 ms after the lottery popup is built. The animation starts before the
         * visibility change, so the labels appear already moving. Both labels share the fragment's
         * single appearAnimation instance. The null-safe calls tolerate a null view.
         */
        private fun revealLotteryLabels(popupView: View?, frag: EndLessonFragment2) {
            popupView?.findViewById<TextView>(ViewIds.lotteryLabel1)?.startAnimation(frag.appearAnimation)
            popupView?.findViewById<TextView>(ViewIds.lotteryLabel2)?.startAnimation(frag.appearAnimation)
            popupView?.findViewById<TextView>(ViewIds.lotteryLabel1)?.visibility = View.VISIBLE
            popupView?.findViewById<TextView>(ViewIds.lotteryLabel2)?.visibility = View.VISIBLE
        }

        /**
         * Posted 300 ms after the lottery popup is built, so the values fade in after the labels.
         * Both values share fadeInAnimation.
         */
        private fun revealLotteryValues(popupView: View?, frag: EndLessonFragment2) {
            popupView?.findViewById<TextView>(ViewIds.lotteryValue1)?.startAnimation(frag.fadeInAnimation)
            popupView?.findViewById<TextView>(ViewIds.lotteryValue2)?.startAnimation(frag.fadeInAnimation)
            popupView?.findViewById<TextView>(ViewIds.lotteryValue1)?.visibility = View.VISIBLE
            popupView?.findViewById<TextView>(ViewIds.lotteryValue2)?.visibility = View.VISIBLE
        }

        /**
         * Next button of the audio-lesson popup; it follows the same path as the other Next
         * buttons.
         */
        private fun onEndDefaultNext(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * Same repeat sequence as onScoreRepeat: notify the host, then remove this fragment.
         */
        private fun onEndDefaultRepeat(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.listener?.onRepeatLesson()
            frag.fragmentManager?.beginTransaction()?.remove(frag)?.commit()
        }

        /**
         * knowledgeCardIndex is 1-based. With linkedUnitsNb 3, clicking Next on card 1 shows card
         * 2, clicking on card 2 shows card 3, and clicking on card 3 calls advanceLesson.
         */
        private fun onKnowledgeCardNext(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            if (frag.knowledgeCardIndex < frag.linkedUnitsNb) {
                frag.knowledgeCardIndex++
                frag.showKnowledgeCardFlow()
            } else {
                frag.advanceLesson()
            }
        }

        /**
         * With no linked units there is no card to load, so the lesson advances. Otherwise the
         * first card shown is at the current knowledgeCardIndex, which starts at 1.
         */
        private fun onKnowledgeCardDiscover(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            if (frag.linkedUnitsNb > 0) frag.showKnowledgeCardFlow() else frag.advanceLesson()
        }

        /**
         * Skipping the knowledge cards goes straight to the usual end-of-lesson sequence.
         */
        private fun onKnowledgeCardSkip(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * Next on the plain lesson-end popup.
         */
        private fun onLessonEndNext(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * Same notify-then-remove sequence as the other repeat handlers.
         */
        private fun onLessonEndRepeat(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.listener?.onRepeatLesson()
            frag.fragmentManager?.beginTransaction()?.remove(frag)?.commit()
        }

        /**
         * A revision ends by asking the host for the "revision" screen. This fragment is not
         * removed here.
         */
        private fun onRevisionNext(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.listener?.openScreen("revision")
        }

        /**
         * Repeat from the revision popup, with the same notify-then-remove order.
         */
        private fun onRevisionRepeat(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.listener?.onRepeatLesson()
            frag.fragmentManager?.beginTransaction()?.remove(frag)?.commit()
        }

        /**
         * Discovering the video card ends the lesson through Listener.onLessonFinished instead of
         * advanceLesson.
         */
        private fun onVideoDiscover(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.goToNextLesson()
        }

        /**
         * Skipping the video card continues the usual end sequence.
         */
        private fun onVideoSkip(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * The podcast popup is a terminal step that sends the host to the main screen.
         */
        private fun onPodcastClick(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.returnToMain()
        }

        /**
         * Starts the culture-card chain: load data, fill the texts, then show the card.
         */
        private fun onWinningsDiscover(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.showNextCultureCard()
        }

        /**
         * Skipping the winnings popup continues with advanceLesson.
         */
        private fun onWinningsSkip(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.advanceLesson()
        }

        /**
         * The lottery popup's button also ends on the main screen.
         */
        private fun onLotteryDiscover(frag: EndLessonFragment2, v: View) {
            v.startAnimation(AnimationUtils.loadAnimation(frag.context, R.anim.blink))
            frag.returnToMain()
        }

    }

    /**
     * Set in onAttach and cleared in onDetach. Handlers call it with ?., so a click after
     * detaching does nothing.
     */
    private var listener: Listener? = null
    /**
     * The fields from unitIndex to rightAnswerRatio are filled from the arguments in onCreate.
     * unitViewsNb 0 marks a first completion, and any value above 0 marks a revision.
     */
    private var unitIndex: Int = 0
    private var levelIndex: Int = 0
    private var lessonType: String = ""
    private var questionMode: String = ""
    private var startType: String = ""
    private var unitViewsNb: Int = 0
    private var kmsWon: Int = 0
    private var rightAnswerRatio: Int = 0
    /**
     * True when the unit's position within its level, before the beginner adjustment, equals the
     * number of units per level.
     */
    private var isLastInLevel: Boolean = false
    /**
     * levelUnlocked, nextLevel, levelCap, totalKms and kmsGoal are computed by updateLevelProgress
     * on first creation, or restored from saved state after recreation.
     */
    private var levelUnlocked: Boolean = false
    private var nextLevel: Int = 0
    private var levelCap: Int = 0
    private var totalKms: Int = 0
    private var kmsGoal: Int = 0
    /**
     * Both lateinit fields are set in onViewCreated before any popup or log call reads them.
     */
    private lateinit var curLang: Language
    private lateinit var curUser: UserAccount
    /**
     * Derived from the course name. The branches compare it with "beginner", "intermediate",
     * "advanced" and "business".
     */
    private var levelName: String = ""
    private var unitsPerLevel: Int = 1
    /**
     * The 1-based position of the unit within its level, set in onViewCreated and shifted further
     * for beginner levels.
     */
    private var exerciseType: Int = 1
    private var cultureTitle: String = ""
    private var cultureText: String = ""
    private var cultureSubtext: String = ""
    /**
     * The defaults are placeholders until prepareCultureCard overwrites both values before the
     * culture card is shown.
     */
    private var maxScore: Int = 144
    private var score: Int = 1
    /**
     * 1-based cursor into linkedUnits, advanced by onKnowledgeCardNext.
     */
    private var knowledgeCardIndex: Int = 1
    private var linkedUnits: ArrayList<Int> = ArrayList<Int>()
    /**
     * Number of knowledge cards offered, capped at 3 in showEndPopup.
     */
    private var linkedUnitsNb: Int = 1
    /**
     * Filled by loadLinkedExpressions right before showKnowledgeCard reads it.
     */
    private lateinit var linkedExpressions: ArrayList<Expression>
    /**
     * cityData and lessonData are filled by loadCultureData. prepareCultureCard dereferences them
     * with !!, so a lookup that returns null throws there.
     */
    private var cityData: City? = null
    private var lessonData: Lesson? = null
    private lateinit var fadeInAnimation: Animation
    private lateinit var appearAnimation: Animation
    /**
     * At most one player is held; every play path calls stopMediaPlayer first.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Every popup builder follows the same pattern. It inflates with the container as parent only
     * to get layout params (attachToRoot false), fills the texts and buttons, clears the
     * container, adds the popup, makes the container visible and fades it in. This one also counts
     * the percentage up from 0.
     */
    private fun showScorePopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_score, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.scoreTitle).text = getString(R.string.end_score_title)
        popupLayout.findViewById<TextView>(ViewIds.scoreDesc1).text = requireActivity().getString(R.string.end_score_desc1)
        popupLayout.findViewById<TextView>(ViewIds.scoreDesc2).text = requireActivity().getString(R.string.end_score_desc2)
        popupLayout.findViewById<Button>(ViewIds.scoreNextButton).setOnClickListener { v -> onScoreNext(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.scoreRepeatButton).visibility = View.GONE
        popupLayout.findViewById<Button>(ViewIds.scoreRepeatButton).text = getString(R.string.learn_reco_end_btn_repeat)
        popupLayout.findViewById<Button>(ViewIds.scoreRepeatButton).setOnClickListener { v -> onScoreRepeat(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
        // Counts from 0 to rightAnswerRatio over 2000 ms. The update listener holds popupLayout,
        // so it keeps writing to this popup even if another popup replaces it during the count.
        val pointsEarned = ValueAnimator.ofInt(0, rightAnswerRatio)
        pointsEarned.duration = 2000
        pointsEarned.addUpdateListener { animation -> revealScore(popupLayout, animation) }
        pointsEarned.start()
    }

    /**
     * Picks the first popup after a lesson. The choice depends on unitViewsNb, levelName,
     * lessonType, unitIndex, levelIndex and the score. For example, a beginner unit with unitIndex
     * 6 (6 % 3 == 0) and ratio 75 gets the score popup, while ratio 60 gets the lesson-end popup.
     * A level name outside the four listed shows no popup.
     */
    private fun showEndPopup() {
        if (unitViewsNb == 0) {
            // Analytics: the last unit of a level logs "end", the first exercise of a level logs
            // "start", and other units log nothing.
            if (isLastInLevel) {
                logLessonEvent("end")
            } else if (exerciseType == 1) {
                logLessonEvent("start")
            }
            // Set before any popup is shown. Nothing in this class resets it.
            getSettings(requireActivity()).isBusy = true
            if (levelName == "beginner") {
                if (lessonType == "unit_audio_choices") {
                    showDefaultEndPopup()
                } else if (unitIndex % 3 == 0) {
                    if (rightAnswerRatio >= 70) {
                        showScorePopup()
                    } else {
                        showLessonEndPopup()
                    }
                } else {
                    // Beginner units that are not every third one earn a culture card only while
                    // levelIndex is within the beginner quota.
                    val quota = LanguageHelper.getBeginnerQuota(levelName)
                    if (levelIndex <= quota) {
                        showWinningsPopup()
                    } else {
                        showLessonEndPopup()
                    }
                }
            } else if (levelName == "intermediate") {
                if (lessonType == "unit_audio_choices") {
                    showDefaultEndPopup()
                } else {
                    // The query result is cached in linkedUnits for loadLinkedExpressions. When
                    // more than 3 come back, the list is reversed and only the first 3 entries are
                    // used. For example, [4, 9, 12, 15, 20] becomes [20, 15, 12, 9, 4], and cards
                    // are shown for 20, 15 and 12.
                    val linker = LessonFactory(requireActivity())
                    linkedUnits = linker.queryLinkedUnitIndices(unitIndex, curLang.sourceLanguage, curLang.courseName)
                    linkedUnitsNb = linkedUnits.size
                    if (linkedUnitsNb > 3) {
                        linkedUnitsNb = 3
                        linkedUnits.reverse()
                    }
                    DebugLog.log(this, "FOLLOW - linkedUnitsNb: ${linkedUnitsNb} - target: ${curLang.courseName} - source ${curLang.sourceLanguage} - unitIndex ${unitIndex}")
                    showKnowledgeCardPopup()
                }
            } else if (levelName == "advanced") {
                if (lessonType == "unit_audio_choices") {
                    showDefaultEndPopup()
                } else if (levelIndex <= 10) {
                    showVideoCardPopup()
                } else {
                    showLessonEndPopup()
                }
            } else if (levelName == "business") {
                showLessonEndPopup()
            }
        } else if (unitViewsNb > 0) {
            showRevisionEndPopup()
        }
    }

    /**
     * Uses the audio-lesson texts in the shared popup_end_default layout.
     */
    private fun showDefaultEndPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_default, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.endTitle).text = requireActivity().getString(R.string.word_congrats)
        popupLayout.findViewById<TextView>(ViewIds.endSubtitle).text = requireActivity().getString(R.string.lesson_ended)
        popupLayout.findViewById<TextView>(ViewIds.endDesc1).text = requireActivity().getString(R.string.audio_lesson_ended_desc1)
        popupLayout.findViewById<TextView>(ViewIds.endDesc2).text = requireActivity().getString(R.string.audio_lesson_ended_desc2)
        popupLayout.findViewById<Button>(ViewIds.endNextButton).setOnClickListener { v -> onEndDefaultNext(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).visibility = View.GONE
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).text = getString(R.string.learn_reco_end_btn_repeat)
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).setOnClickListener { v -> onEndDefaultRepeat(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Reuses the winnings layout with a fixed count of one culture card. Discover leads to
     * showNextCultureCard.
     */
    private fun showWinningsPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_winnings, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.winningsCount).text = "1"
        popupLayout.findViewById<TextView>(ViewIds.winningsLabel).text = requireActivity().getString(R.string.word_culture_card_sing)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc1).text = requireActivity().getString(R.string.culture_card_desc1)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc2).text = requireActivity().getString(R.string.culture_card_desc2)
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).text = requireActivity().getString(R.string.learn_end_discover_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).text = requireActivity().getString(R.string.learn_end_skip_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).visibility = View.VISIBLE
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).setOnClickListener { v -> onWinningsDiscover(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).setOnClickListener { v -> onWinningsSkip(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * The subtitle reads "recap" under the same beginner every-third-unit test that sends low
     * scores here from showEndPopup.
     */
    private fun showLessonEndPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_default, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.endTitle).text = requireActivity().getString(R.string.word_congrats)
        if (levelName == "beginner" && unitIndex % 3 == 0) {
            popupLayout.findViewById<TextView>(ViewIds.endSubtitle).text = requireActivity().getString(R.string.recap_ended)
        } else {
            popupLayout.findViewById<TextView>(ViewIds.endSubtitle).text = requireActivity().getString(R.string.lesson_ended)
        }
        popupLayout.findViewById<TextView>(ViewIds.endDesc1).text = requireActivity().getString(R.string.lesson_ended_desc1)
        popupLayout.findViewById<TextView>(ViewIds.endDesc2).text = requireActivity().getString(R.string.lesson_ended_desc2)
        popupLayout.findViewById<Button>(ViewIds.endNextButton).setOnClickListener { v -> onLessonEndNext(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).visibility = View.GONE
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).text = getString(R.string.learn_reco_end_btn_repeat)
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).setOnClickListener { v -> onLessonEndRepeat(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Shares popup_end_winnings with the culture and video cards. The count shows linkedUnitsNb
     * after the cap, and the label switches to plural when it is above 1. Also reached again from
     * the culture card on intermediate levels.
     */
    private fun showKnowledgeCardPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_winnings, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.winningsCount).text = linkedUnitsNb.toString()
        popupLayout.findViewById<TextView>(ViewIds.winningsLabel).text = if (linkedUnitsNb > 1) requireActivity().getString(R.string.word_knowledge_card_plural) else requireActivity().getString(R.string.word_knowledge_card_sing)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc1).text = requireActivity().getString(R.string.knowledge_card_desc1)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc2).text = requireActivity().getString(R.string.knowledge_card_desc2)
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).text = requireActivity().getString(R.string.learn_end_discover_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).text = requireActivity().getString(R.string.learn_end_skip_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).visibility = View.VISIBLE
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).setOnClickListener { v -> onKnowledgeCardDiscover(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).setOnClickListener { v -> onKnowledgeCardSkip(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Shown for any unitViewsNb above 0. Its Next button opens the revision screen.
     */
    private fun showRevisionEndPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_default, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.endTitle).text = requireActivity().getString(R.string.word_congrats)
        popupLayout.findViewById<TextView>(ViewIds.endSubtitle).text = requireActivity().getString(R.string.revision_ended)
        popupLayout.findViewById<TextView>(ViewIds.endDesc1).text = requireActivity().getString(R.string.revision_ended_desc1)
        popupLayout.findViewById<TextView>(ViewIds.endDesc2).text = requireActivity().getString(R.string.revision_ended_desc2)
        popupLayout.findViewById<Button>(ViewIds.endNextButton).setOnClickListener { v -> onRevisionNext(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).visibility = View.GONE
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).text = getString(R.string.learn_reco_end_btn_repeat)
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).setOnClickListener { v -> onRevisionRepeat(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * A single video card. Discover ends the lesson through the listener rather than
     * advanceLesson.
     */
    private fun showVideoCardPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_winnings, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.winningsCount).text = "1"
        popupLayout.findViewById<TextView>(ViewIds.winningsLabel).text = requireActivity().getString(R.string.word_video_card_sing)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc1).text = requireActivity().getString(R.string.video_card_desc1)
        popupLayout.findViewById<TextView>(ViewIds.winningsDesc2).text = requireActivity().getString(R.string.video_card_desc2)
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).text = requireActivity().getString(R.string.learn_end_discover_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).text = requireActivity().getString(R.string.learn_end_skip_btn)
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).visibility = View.VISIBLE
        popupLayout.findViewById<Button>(ViewIds.winningsDiscoverButton).setOnClickListener { v -> onVideoDiscover(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.winningsSkipButton).setOnClickListener { v -> onVideoSkip(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Unlike the other builders, this one adds the popup on top of whatever the container already
     * holds, without clearing it, setting visibility or fading it in. Labels and values start
     * INVISIBLE, so they keep their layout space, and the two delayed posts reveal them in order.
     */
    private fun showLotteryPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_progression_lottery, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.lotteryLabel1).visibility = View.INVISIBLE
        popupLayout.findViewById<TextView>(ViewIds.lotteryLabel2).visibility = View.INVISIBLE
        // Handler() with no argument uses the current thread's Looper. Here that is the UI thread
        // running the click handler.
        Handler().postDelayed({ revealLotteryLabels(popupLayout, frag) }, 100)
        popupLayout.findViewById<TextView>(ViewIds.lotteryValue1).visibility = View.INVISIBLE
        popupLayout.findViewById<TextView>(ViewIds.lotteryValue2).visibility = View.INVISIBLE
        Handler().postDelayed({ revealLotteryValues(popupLayout, frag) }, 300)
        popupLayout.findViewById<Button>(ViewIds.lotteryButton).setOnClickListener { v -> onLotteryDiscover(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
    }

    /**
     * The adapter receives the 1-based card index, the expression count and the expressions loaded
     * for that card. The separate knowledgeCardLayout block is hidden, so only the list is shown.
     */
    private fun showKnowledgeCard() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_knowledge_card, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        val adapterKnowledge = KnowledgeCardAdapter(requireActivity(), knowledgeCardIndex, linkedExpressions.size, linkedExpressions)
        popupLayout.findViewById<ConstraintLayout>(ViewIds.knowledgeCardLayout).visibility = View.GONE
        // setHasFixedSize(true) tells RecyclerView that content changes will not resize the list
        // itself.
        popupLayout.findViewById<RecyclerView>(ViewIds.knowledgeCardList).layoutManager = LinearLayoutManager(requireActivity())
        popupLayout.findViewById<RecyclerView>(ViewIds.knowledgeCardList).setHasFixedSize(true)
        popupLayout.findViewById<RecyclerView>(ViewIds.knowledgeCardList).adapter = adapterKnowledge
        popupLayout.findViewById<Button>(ViewIds.knowledgeCardNextButton).setOnClickListener { v -> onKnowledgeCardNext(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Reuses popup_end_default with a headphone icon. The repeat button is hidden and given no
     * listener, and Next leads to the main screen.
     */
    private fun showPodcastPopup() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_end_default, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<ImageView>(ViewIds.endIcon).setImageResource(R.drawable.headphone)
        popupLayout.findViewById<TextView>(ViewIds.endTitle).text = requireActivity().getString(R.string.word_congrats)
        popupLayout.findViewById<TextView>(ViewIds.endSubtitle).text = requireActivity().getString(R.string.podcast_unlocked)
        popupLayout.findViewById<TextView>(ViewIds.endDesc1).text = requireActivity().getString(R.string.podcast_unlocked_desc1)
        popupLayout.findViewById<TextView>(ViewIds.endDesc2).text = requireActivity().getString(R.string.podcast_unlocked_desc2)
        popupLayout.findViewById<Button>(ViewIds.endNextButton).setOnClickListener { v -> onPodcastClick(frag, v) }
        popupLayout.findViewById<Button>(ViewIds.endRepeatButton).visibility = View.GONE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Writes the updated user to the local database, then records the unit as seen, or increments
     * its view count when unitViewsNb is above 0. Audio lessons are stored under a separate index.
     * For example, an intermediate unitIndex 9 at levelIndex 2 gives 9/3 + 200 + 10000 = 10203,
     * and a beginner unitIndex 10 at levelIndex 3 gives 10/4 + 300 + 10000 = 10302.
     */
    private fun logLessonResult() {
        DebugLog.log(this, "FOLLOW - update local database with user - curUnitIndex ${curUser.levelCount} - curLevelIndex ${curUser.curLevelIndex}")
        val repo = UserRepository(requireActivity())
        repo.updateUser(curUser)
        if (lessonType == "unit_audio_choices") {
            // Integer division truncates, so several consecutive unit indices share one global
            // index, for example 8, 9, 10 and 11 all give 2 with the divisor 4.
            val unitIndexGlobal: Int = if (levelName == "intermediate" || levelName == "business") {
                unitIndex / 3
            } else {
                unitIndex / 4
            }
            val extraUnitIndex: Int = unitIndexGlobal + 100 * levelIndex + 10000
            DebugLog.log(this, "FOLLOW - extra unit total index : " + extraUnitIndex + " | unitViewsNb :" + unitViewsNb + " | unit index " + unitIndex)
            // A first completion creates the unit record, and later views only increment it. This
            // mirrors the branches in showEndPopup.
            if (unitViewsNb == 0) {
                val userUnitRepo = UserUnitRepository(requireActivity())
                userUnitRepo.addUserUnit(curLang.sourceLanguage, curLang.courseName, extraUnitIndex)
            } else if (unitViewsNb > 0) {
                val userUnitRepo = UserUnitRepository(requireActivity())
                userUnitRepo.incrementViews(curLang.sourceLanguage, curLang.courseName, extraUnitIndex)
            }
        } else {
            DebugLog.log(this, "FOLLOW - unit views nb : " + unitViewsNb + " | question mode :" + questionMode + " | unit index " + unitIndex)
            if (unitViewsNb == 0) {
                val userUnitRepo = UserUnitRepository(requireActivity())
                userUnitRepo.addUserUnit(curLang.sourceLanguage, curLang.courseName, unitIndex)
            } else if (unitViewsNb > 0) {
                val userUnitRepo = UserUnitRepository(requireActivity())
                userUnitRepo.incrementViews(curLang.sourceLanguage, curLang.courseName, unitIndex)
            }
        }
    }

    /**
     * Stores the position just reached and the new distance total in the settings record. The same
     * curUser object is then written to the database by logLessonResult.
     */
    private fun saveUserProgress() {
        curUser.levelCount = unitIndex
        curUser.curLevelIndex = levelIndex
        curUser.doneKms = totalKms
        getSettings(requireActivity()).setUserRecord(curUser)
    }

    /**
     * levelCap is looked up from the distance before this lesson is added. Below 64, the next
     * badge's threshold is compared with the new total. For example, with doneKms 120, kmsWon 30,
     * a limit of 5 and badge 6 needing 140, totalKms is 150 and levelUnlocked becomes true.
     */
    private fun updateLevelProgress() {
        totalKms = curUser.doneKms + kmsWon
        val badgeRepo = BadgeRepository(requireActivity())
        levelCap = badgeRepo.getBadgeLimit(curUser.doneKms)
        // 64 is the top level. The goal is set to the total itself, so no further level is
        // reported as unlocked.
        if (levelCap >= 64) {
            levelCap = 64
            levelUnlocked = false
            kmsGoal = totalKms
            nextLevel = 64
        } else {
            nextLevel = levelCap + 1
            kmsGoal = badgeRepo.getBadge(nextLevel).kms
            levelUnlocked = totalKms >= kmsGoal
        }
    }

    /**
     * score is the culture card's number across the beginner track, and maxScore is the number of
     * cards. For example, a bonus of 8 at levelIndex 3 with exerciseType 2 gives 2 + 2*8 = 18. The
     * local unitsPerLevel shadows the field and comes from getBeginnerBonus, not getLevelBonus.
     */
    private fun prepareCultureCard() {
        val unitsPerLevel = LanguageHelper.getBeginnerBonus(levelName)
        maxScore = LanguageHelper.getBeginnerQuota(levelName) * unitsPerLevel
        score = exerciseType + (levelIndex - 1) * unitsPerLevel
        // Positions 1, 3 and 5 show city features, 2 and 4 show places, 6 shows the city anecdote,
        // and 7 and 8 show lesson anecdotes. Any other value keeps the previous texts, which start
        // as empty strings.
        when (exerciseType) {
            1 -> {
                cultureTitle = cityData!!.city + " " + requireActivity().getString(R.string.culture_city_is)
                cultureText = cityData!!.feat1Label
                cultureSubtext = cityData!!.feat1Text
            }
            2 -> {
                cultureTitle = requireActivity().getString(R.string.culture_place_label)
                cultureText = cityData!!.place1Label
                cultureSubtext = cityData!!.place1Text
            }
            3 -> {
                cultureTitle = cityData!!.city + " " + requireActivity().getString(R.string.culture_city_is)
                cultureText = cityData!!.feat2Label
                cultureSubtext = cityData!!.feat2Text
            }
            4 -> {
                cultureTitle = requireActivity().getString(R.string.culture_place_label)
                cultureText = cityData!!.place2Label
                cultureSubtext = cityData!!.place2Text
            }
            5 -> {
                cultureTitle = cityData!!.city + " " + requireActivity().getString(R.string.culture_city_is)
                cultureText = cityData!!.feat3Label
                cultureSubtext = cityData!!.feat3Text
            }
            6 -> {
                // capitalize upper-cases only the first character, using locale-neutral rules.
                cultureTitle = requireActivity().getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cultureText = cityData!!.anecdoteLabel
                cultureSubtext = cityData!!.anecdoteText
            }
            7 -> {
                cultureTitle = requireActivity().getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cultureText = lessonData!!.title
                cultureSubtext = lessonData!!.body
            }
            8 -> {
                cultureTitle = requireActivity().getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cultureText = lessonData!!.title
                cultureSubtext = lessonData!!.body
            }
        }
    }

    /**
     * Has to run before prepareCultureCard, which reads what is loaded here. Positions up to 6 use
     * the city article. Positions 7 and 8 load an anecdote, differing only in the boolean flag.
     * Any position above 8 loads nothing.
     */
    private fun loadCultureData() {
        if (exerciseType <= 6) {
            val articleRepo = ArticleRepository(requireActivity())
            cityData = articleRepo.findCity(levelIndex, curLang.sourceLanguage, curLang.courseName)
        } else if (exerciseType == 7) {
            val articleRepo = ArticleRepository(requireActivity())
            lessonData = articleRepo.findAnecdote(levelIndex, true, curLang.sourceLanguage, curLang.courseName)
        } else if (exerciseType == 8) {
            val articleRepo = ArticleRepository(requireActivity())
            lessonData = articleRepo.findAnecdote(levelIndex, false, curLang.sourceLanguage, curLang.courseName)
        }
    }

    /**
     * Subtracts 1 to turn the 1-based card index into a list index. The expressions are fetched
     * against the course name with "_link" appended.
     */
    private fun loadLinkedExpressions() {
        val targetLangLink = curLang.courseName + "_link"
        DebugLog.log(this, "FOLLOW - fetch expressions of linked unit n° " + linkedUnits[knowledgeCardIndex - 1] + " - targetLangLink " + targetLangLink)
        val linker = LessonFactory(requireActivity())
        linkedExpressions = linker.buildSimpleLesson(linkedUnits[knowledgeCardIndex - 1], curLang.sourceLanguage, targetLangLink)
    }

    private fun returnToMain() {
        listener?.openScreen("main")
    }

    /**
     * The order is fixed: data, then texts, then view.
     */
    private fun showNextCultureCard() {
        loadCultureData()
        prepareCultureCard()
        showCultureCard()
    }

    /**
     * Runs the lottery when the source language is optional and the unit sits at position 1 modulo
     * the level size. Otherwise the podcast popup appears only for beginner or business levels
     * with exerciseType 1; because && binds before ||, every other case returns to main. For
     * example, beginner with exerciseType 2 goes to main.
     */
    private fun advanceLesson() {
        val unitsPerLevel = LanguageHelper.getLevelBonus(levelName)
        val unitIndex = this.unitIndex % unitsPerLevel
        if (LanguageHelper.isOptional(curLang.sourceLanguage) && this.unitIndex % unitsPerLevel == 1) {
            showLotteryPopup()
            playLotterySound()
        } else {
            if (curLang.sourceLanguage == "french" && levelName == "beginner") {
            }
            if (levelName != "beginner" && levelName != "business" || exerciseType != 1) {
                returnToMain()
            } else {
                showPodcastPopup()
            }
        }
    }

    /**
     * Loads the current card's expressions before building the list that shows them.
     */
    private fun showKnowledgeCardFlow() {
        loadLinkedExpressions()
        showKnowledgeCard()
    }

    /**
     * Hands control to the host; this fragment does not remove itself here.
     */
    private fun goToNextLesson() {
        listener?.onLessonFinished()
    }

    /**
     * Stops any earlier sound so that only one player exists. A missing resource leaves the screen
     * silent. MediaPlayer.create returns null on failure, hence the ?. on start, and any exception
     * is swallowed.
     */
    private fun playLotterySound() {
        stopMediaPlayer()
        val resourceId = LanguageHelper.findAudioResource(requireActivity(), "lottery_discover")
        if (resourceId != null) {
            try {
                mediaPlayer = MediaPlayer.create(activity, resourceId)
                mediaPlayer?.start()
            } catch (e: Exception) {}
        }
    }

    private fun playSuccessSound() {
        stopMediaPlayer()
        // The "success_mid" sound needs a beginner unit at a multiple of 3 with a ratio strictly
        // above 70, for example 71. Every other case plays "success_unit".
        val resourceId: Int? = if (levelName == "beginner" && unitIndex % 3 == 0 && rightAnswerRatio > 70) {
            LanguageHelper.findAudioResource(requireActivity(), "success_mid")
        } else {
            LanguageHelper.findAudioResource(requireActivity(), "success_unit")
        }
        if (resourceId != null) {
            try {
                mediaPlayer = MediaPlayer.create(activity, resourceId)
                mediaPlayer?.start()
            } catch (e: Exception) {}
        }
    }

    /**
     * On first creation this runs after saveUserProgress, so level_index and done_kms carry the
     * updated values. Any exception, including one from a detached fragment, is swallowed. A
     * direction other than "start" or "end" logs nothing.
     */
    private fun logLessonEvent(direction: String) {
        try {
            val logger = AnalyticsLogger(requireContext())
            val bundle = android.os.Bundle().apply {
                putString("source_lang", curLang.sourceLanguage)
                putString("target_lang", curLang.courseName)
                putInt("level_index",   curUser.curLevelIndex)
                putInt("done_kms",      curUser.doneKms)
            }
            when (direction) {
                "start" -> logger.logEvent("level_started",  bundle)
                "end" -> logger.logEvent("level_finished", bundle)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the card number and the total as separate texts, for example "18" and "/32". Its
     * button either returns to knowledge cards or advances, depending on levelName.
     */
    private fun showCultureCard() {
        val frag = this
        val inflater = layoutInflater
        val popupLayout = inflater.inflate(R.layout.popup_culture_card, requireView().findViewById<FrameLayout>(ViewIds.popupContainer), false)
        popupLayout.findViewById<TextView>(ViewIds.cultureCardNumber).text = score.toString()
        popupLayout.findViewById<TextView>(ViewIds.cultureCardTotal).text = "/" + maxScore
        popupLayout.findViewById<TextView>(ViewIds.cultureCardTitle).text = cultureTitle
        popupLayout.findViewById<TextView>(ViewIds.cultureCardText).text = cultureText
        popupLayout.findViewById<TextView>(ViewIds.cultureCardSubtext).text = cultureSubtext
        popupLayout.findViewById<Button>(ViewIds.cultureCardButton).setOnClickListener { v -> onCultureCardClick(frag, v) }
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupLayout)
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeInAnimation)
    }

    /**
     * Releases the player and drops the host reference, so later handler calls reach no listener.
     */
    override fun onDetach() {
        super.onDetach()
        stopMediaPlayer()
        listener = null
    }

    /**
     * unitViewsNb is already set here because onCreate runs first. The settings caches are cleared
     * before the user and offer are read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSettings(requireActivity()).clearCaches()
        // Both animations are loaded before any popup is built, since every popup and the lottery
        // reveals use them.
        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.appear_up)
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_learning)
        curUser = getSettings(requireActivity()).getOrCreateUserRecord()
        curLang = getSettings(requireActivity()).resolveOffer()
        startType = if (unitViewsNb > 0) "review" else "first_time"
        levelName = LanguageHelper.getLevelFromCode(curLang.courseName)
        unitsPerLevel = LanguageHelper.getLevelBonus(levelName)
        // For example, 12 units per level, levelIndex 2 and unitIndex 17 give position 5, and
        // isLastInLevel is true only at position 12.
        exerciseType = unitIndex - unitsPerLevel * (levelIndex - 1)
        isLastInLevel = exerciseType == unitsPerLevel
        if (levelName == "beginner") {
            // Beginner positions shrink by one for each full three before them: 3 stays 3, 4
            // becomes 3, 5 becomes 4, and 7 becomes 5.
            exerciseType -= (exerciseType - 1) / 3
        }
        // Order matters here. updateLevelProgress reads curUser.doneKms before saveUserProgress
        // overwrites it with totalKms. If the two calls were swapped, doneKms would be saved as
        // totalKms while that field still holds its initial 0. A view made again from saved state
        // (e.g. on rotation) shows the progress already saved.
        if (savedInstanceState == null) {
        updateLevelProgress()
        saveUserProgress()
        logLessonResult()
        } else {
            // On recreation the saves and database writes are not repeated; the stored progress
            // values are restored instead. The sound and the first popup still play again.
            totalKms = savedInstanceState.getInt("totalKms")
            levelCap = savedInstanceState.getInt("levelCap")
            nextLevel = savedInstanceState.getInt("nextLevel")
            kmsGoal = savedInstanceState.getInt("kmsGoal")
            levelUnlocked = savedInstanceState.getBoolean("levelUnlocked")
        }
        playSuccessSound()
        showEndPopup()
    }

    /**
     * Throws at once when the host does not implement Listener, so a wrong host fails at attach
     * time rather than on a click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement Listener")
        }
    }

    /**
     * Missing keys read as 0 for the Int fields, and as "" for the two strings because of the
     * given defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            unitIndex = args.getInt("unitIndex")
            levelIndex = args.getInt("levelIndex")
            lessonType = args.getString("lessonType", "")
            questionMode = args.getString("questionMode", "")
            unitViewsNb = args.getInt("unitViewsNb")
            kmsWon = args.getInt("kmsWon")
            rightAnswerRatio = args.getInt("rightAnswerRatio")
        }
    }

    /**
     * The inflated layout holds the popupContainer that every popup builder looks up through
     * requireView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_end_lesson, container, false)
    }

    /**
     * Only the derived progress values are stored. Everything else is recomputed from the
     * arguments and settings in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("totalKms", totalKms)
        outState.putInt("levelCap", levelCap)
        outState.putInt("nextLevel", nextLevel)
        outState.putInt("kmsGoal", kmsGoal)
        outState.putBoolean("levelUnlocked", levelUnlocked)
    }

    /**
     * Stops, resets and releases the player, then clears the reference so the next sound creates a
     * new one. It does nothing when no player exists.
     */
    fun stopMediaPlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

}
