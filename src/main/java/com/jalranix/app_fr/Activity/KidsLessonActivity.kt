/*
 * Runs one kids' lesson. It reads the lesson parameters from the launching Intent, loads a list of
 * expressions, and moves the learner through exercise fragments swapped into the lower container
 * until a mid-lesson or end-of-lesson fragment fills the full-screen container. Fragment callbacks
 * set inputState and the answer flags, then call moveToNext, which branches on inputState and
 * expressionMode, picks the next screen through showExercise and animates the progress bar. Wrong
 * answers collect in wrongExpressions. startErrorStreak replays them in "wrong" mode once
 * errorStreak reaches maxStreak, or at the last expression when errors remain, before normal
 * progress resumes. onCreate has to run its setup in a fixed order because the later steps read
 * state that the earlier ones build.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranix.app_fr.R
import app.billing.ViewIds
import app.lesson.EndLessonFragment
import app.lesson.RememberFragment
import app.lesson.ResponseFragment
import app.lesson.TranslateWordsFragment2
import app.lesson2.AskFragment
import app.lesson2.AudioPracticeFragment
import app.lesson2.AudioWordsFragment
import app.lesson2.ReturnRemarkFragment
import app.model.Expression
import app.model.Language
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.ProgressBarAnimation as ProgressAnimation
import app.progress.dropLast
import app.progress.getAppSettings
import java.util.Locale

/**
 * Implements the listener interface of every fragment it hosts, so each fragment reports its
 * answer, skip or result back here instead of navigating by itself.
 */
class KidsLessonActivity : BaseActivity(),
    TranslateWordsFragment2.AnswerListener,
    ResponseFragment.ResponseListener,
    RememberFragment.SkipListener,
    AudioPracticeFragment.ResultListener,
    AudioWordsFragment.AnswerListener,
    EndLessonFragment.ResultListener,
    EndLessonFragment.FinishListener,
    ReturnRemarkFragment.ReturnListener,
    AskFragment.AskListener{

    // declare global variables
    private var outOfLives = false
    /**
     * Index in heartViews of the first heart shown in hard mode, set to 5 - maxErrors. With
     * maxErrors 3 it is 2, so hearts 2 to 4 are shown and hearts 0 and 1 are hidden.
     */
    private var heartStartIndex: Int = 0
    /**
     * Number of errors allowed in hard mode. onWrongAnswer sets outOfLives when errorsCount
     * becomes equal to it.
     */
    private var maxErrors: Int = 0
    /**
     * Required, together with the first-time and level and unit limits in onAbortClicked, before
     * the too-easy popup replaces the abort popup.
     */
    private var tooEasyEnabled = false
    /**
     * When true, revision steps show ASK instead of TRANSLATE_WORDS. Set by updateAskMode, and
     * turned on again by onReturnResult for the second pass.
     */
    private var askMode = false
    /**
     * Chooses which branch of onAnswered runs and is handed to AskFragment.
     */
    private var responseMode = false
    private var extraCount: Int = 0
    /**
     * Passed unchanged to the TranslateWords, Ask, Audio and AudioWords fragment factories.
     */
    private var isLessonLoaded = false

    /**
     * Assigned in onCreate after the session check. As a lateinit it throws if read before that,
     * so the helpers that use it must run after onCreate assigns it.
     */
    private lateinit var oCurrentUser: UserAccount
    /**
     * Current course and language offer. It supplies sourceLanguage and courseName to
     * loadLessonExpressions and decides in showExercise whether AUDIO becomes AUDIO_WORDS.
     */
    private lateinit var oCurLanguageSystem: Language

    /**
     * Holds at most one player. Each sound helper releases the previous one before creating a new
     * one, and onDestroy releases the last.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Loaded in loadAnimations. Fade-out is not started anywhere in this class.
     */
    private lateinit var fadeOutAnimation: Animation
    private lateinit var fadeInAnimation: Animation
    /**
     * Started on a tapped button as visual feedback before its action runs.
     */
    private lateinit var blinkAnimation: Animation

    private var remainingCount: Int = 0
    /**
     * Set once in resetLessonState to the list size. It is the fixed denominator of the progress
     * computation.
     */
    private var totalCount: Int = 0
    /**
     * groupID of the current expression. moveToNext compares it with the next expression's groupID
     * to detect the end of a group.
     */
    private var currentGroupId: Int = 0
    /**
     * Position in lessonExpressions during "normal" mode. It is not moved while
     * errorStreakExpressions is being replayed.
     */
    private var currentExpressionIndex: Int = 0
    /**
     * Position in errorStreakExpressions during "wrong" mode. startErrorStreak resets it to 0.
     */
    private var currentErrorExpressionIndex: Int = 0
    /**
     * First index of the current learning group. After the REMEMBER pass over a group, moveToNext
     * jumps back here to start the translate pass.
     */
    private var savedIndex: Int = 0
    /**
     * Recomputed at the top of every moveToNext as currentExpressionIndex >= size - 1. The advance
     * helpers read it to decide between finishing and continuing.
     */
    private var isLastExpression = false
    /**
     * True when the current expression is the last one, when the phase is not "learning", or when
     * the next expression belongs to another group.
     */
    private var isNewGroup = false

    /**
     * Read from the Intent. It picks the expression set, is shown in the start popup and decides
     * between finishing and showing the MIDDLE screen (values above 3).
     */
    private var unitIndex: Int = 0
    private var levelIndex: Int = 0
    /**
     * Progress value the last bar animation ended at, on the bar's 0 to 1000 scale, so the next
     * animation starts from it.
     */
    private var previousProgress = 0f
    /**
     * Latest bar value on the 0 to 1000 scale. logAbortUnit also reports it.
     */
    private var progress = 0f
    /**
     * Set by the answer callbacks before moveToNext so that the RESPONSE fragment can show right
     * or wrong feedback.
     */
    private var lastAnswerWrong: Boolean = false
    private var errorStreak = 0
    /**
     * Total wrong answers in the lesson. It is never decremented here, so it drives the heart
     * display and the out-of-lives check.
     */
    private var errorsCount = 0
    /**
     * Threshold for errorStreak, refreshed in moveToNext from computeMaxStreak.
     */
    private var maxStreak = 0
    /**
     * Correct answers, passed to EndLessonFragment.
     */
    private var correctCount = 0
    /**
     * Sent in the finish_unit event. onReturnResult sets it from the remark fragment's skip flag.
     */
    private var hasSkippedSecondLoop = false
    /**
     * Start and end times in milliseconds. beginLesson sets the start time, and the log helpers
     * set the end time and divide the difference by 1000 to get seconds.
     */
    private var lessonStartTime: Long = 0
    private var lessonEndTime: Long = 0
    /**
     * Read from the Intent (default 1). A value of 3 turns on hard mode, and it is also passed to
     * the expression factory and to EndLessonFragment.
     */
    private var difficulty: Int = 0
    /**
     * Number of earlier views of the unit. Any value above 0 makes lessonMode "review".
     */
    private var unitViewsNb: Int = 0
    /**
     * Re-entrancy guard. The guarded callbacks set it to true, run their step and set it back to
     * false, so a second callback that arrives during the step is dropped.
     */
    private var isProcessing = false
    private var recoPartIndex: Int = 0
    private var recoStepIndex: Int = 0
    /**
     * Set in initHeartViews. Hard mode shows hearts, makes wrong answers count toward progress,
     * sets maxStreak to 99 and skips the final error replay.
     */
    private var isHardMode = false
    /**
     * Read from the Intent with a default of 1. They choose the certification set, and a part
     * index of 2 or more turns on hard mode.
     */
    private var certifIndex: Int = 1
    private var certifPartIndex: Int = 1

    // cache of the views already looked up by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Filled by initHeartViews with exactly five heart views, in on-screen order.
     */
    private var heartViews = ArrayList<ImageView>()
    /**
     * Expressions of the lesson, in order. The exercise flow indexes into this list, so it has to
     * be non-empty once onCreate gets past its empty check.
     */
    private var lessonExpressions = ArrayList<Expression>()
    /**
     * Space-separated target words of the lesson, each kept once, built by buildLessonWords for
     * TranslateWordsFragment2.
     */
    private var lessonWordsString = ""
    /**
     * Expressions answered wrongly since the last replay started, in the order they were missed.
     */
    private var wrongExpressions = ArrayList<Expression>()
    /**
     * Copy of wrongExpressions taken by startErrorStreak and replayed in "wrong" mode.
     */
    private var errorStreakExpressions = ArrayList<Expression>()
    /**
     * Tells moveToNext which step just ended: "user_learning" after a REMEMBER skip, "user_input"
     * after an answer, or "answer_displayed" after feedback.
     */
    private var inputState: String = ""
    /**
     * "normal" reads lessonExpressions and "wrong" reads errorStreakExpressions. It decides which
     * list the answer steps use.
     */
    private var expressionMode: String = "normal"
    /**
     * "learning" runs REMEMBER then translate, one group at a time. "revision" walks the list with
     * one exercise per expression.
     */
    private var learningPhase: String = "revision"
    /**
     * Text the user entered, forwarded to the RESPONSE fragment.
     */
    private var lastUserResponse: String = ""

    /**
     * Set from the Intent and from setAnswerAndQuestionModes. Together these decide which
     * expressions are loaded and which exercise type is shown.
     */
    private var lessonType: String = ""
    private var lessonMode: String = ""
    /**
     * "click" or "oral" depending on lessonType. In this class it is only logged.
     */
    private var answerMode: String = "click"
    /**
     * "audio" routes revision steps to AUDIO. "written" or an empty value falls through to ASK or
     * TRANSLATE_WORDS.
     */
    private var questionMode: String = ""

    /**
     * MIDDLE shows ReturnRemarkFragment between the learning and revision passes. END_DEFAULT
     * shows EndLessonFragment.
     */
    enum class FullScreenType {
        MIDDLE, END_DEFAULT
    }
    /**
     * Each value maps to one fragment in showExercise. ASK and the audio types are chosen by
     * askMode and questionMode.
     */
    enum class ExerciseType {
        REMEMBER, TRANSLATE_WORDS, RESPONSE, AUDIO, AUDIO_WORDS, ASK
    }

    // - - - - - - - - - - - - - - - - - - RESULTS SECTION - - - - - - - - - - - -
    // section to manage fragment results and trigger reactions

    override fun onFinished() {
        // Leaves the lesson for the minimal main screen and finishes this activity.
        goToMainMinimal()
    }

    /**
     * The body is empty and super is not called, so the back key does nothing. Leaving goes
     * through the abort popup or the end screens.
     */
    override fun onBackPressed() {
        // I do nothing here, just remove the default action
    }

    override fun onContinue2() {
        // we do nothing
    }


    // called when listen to RemarkFragment callback
    // #while RF
    override fun onReturnResult(skipped: Boolean) {
        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.GONE
        // The full-screen container is hidden before the guard, so it closes even if the callback
        // is then dropped.
        if (!isProcessing){
        isProcessing = true

        if (skipped){
            // we're done with the lesson
            hasSkippedSecondLoop = true
            // The user declined the second pass, so the end screen is shown straight away.
            finishLesson() // on va passer directement à end lesson
        } else{
            // we need to go back in learning, but in revision mode to complete
            hasSkippedSecondLoop = false
            // Second pass: the whole list is replayed in revision with ASK screens, starting from
            // the first expression.
            learningPhase = "revision"
            askMode = true

            currentExpressionIndex = 0
            // Resetting remainingCount to the full size sends the bar back to 0, because 1000 -
            // (size/size)*1000 = 0. It then fills again over the replay.
            remainingCount = lessonExpressions.size
            // additional safety precaution
            errorStreak = 0
            // Errors from the first pass are dropped so they do not cause a replay early in the
            // second pass.
            wrongExpressions.clear()
            updateProgressBar()
            // The list is known to be non-empty here because onCreate returns early on an empty
            // list.
            showExercise(ExerciseType.ASK,lessonExpressions[currentExpressionIndex])
        }

        isProcessing = false
        }
    }

    // called when listen to EndLesson Fragment callback
    // #while ELF
    // called when various actions
    override fun onLessonResult(level: Int, nextLevel: Int, kms: Int, nextThreshold: Int, isLevelUp: Boolean, tickets: Int) {
        if (!isProcessing){
            isProcessing = true
            // Every result leads to the dashboard. The level, reward and ticket values passed in
            // are not used here.
            goToDashboard()
            isProcessing = false
        }



    }

    // callback from fragment translate words
    // #trigger TW
    // used for all potential answers, so, we have to handle both cases
    // TODO: track on how many time the user is asked in learning
    override fun onAnswered(isCorrect: Boolean) {
        // In responseMode the answer is final: it is scored and the flow continues through
        // "answer_displayed" without a separate RESPONSE screen.
        if(responseMode){
            // then we're in a context where the user hasn't entered the answer yet
            if(isCorrect){
                inputState = "answer_displayed"
                lastAnswerWrong = false
                // onCorrectAnswer runs before moveToNext so the progress bar that moveToNext
                // redraws already counts this answer.
                onCorrectAnswer()
                moveToNext()
            } else if(!isCorrect) {

                inputState = "answer_displayed"
                lastAnswerWrong = true
                // onWrongAnswer may set outOfLives in hard mode. That is why it runs before the
                // check below, which then shows the fail popup instead of advancing.
                onWrongAnswer()
                if(outOfLives){
                    handleOutOfLives()
                } else{
                    moveToNext()
                }
            }
        } else{
            // there will be only one version where user isn't in clicking mode
            if (isCorrect){
                // Outside responseMode a correct answer is not scored. The same exercise is shown
                // again for the current item of whichever list is active.
                if(expressionMode == "wrong"){
                    showExercise(ExerciseType.TRANSLATE_WORDS,errorStreakExpressions[currentErrorExpressionIndex])
                } else {
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])
                }
            } else if(!isCorrect) {

                // A wrong answer is scored and the flow goes on as if the answer had been
                // displayed.
                inputState = "answer_displayed"
                lastAnswerWrong = true
                onWrongAnswer()
                if(outOfLives){
                    handleOutOfLives()
                } else{
                    moveToNext()
                }
            }
        }


    }

    // callback from fragment response fragment
    // #while RF
    override fun onAnswerChecked(isWrong: Boolean, userResponse: String) {
        if (!isProcessing){
            isProcessing = true
            inputState = "user_input"
            // The background turns to the wrong or right gradient. outOfLives is not checked here;
            // onAnswerConfirmed checks it.
            if (isWrong){
                onWrongAnswer()
                (findCachedViewById(ViewIds.ui_iv_background) as ImageView).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_kid_wrong))
            } else{
                onCorrectAnswer()
                (findCachedViewById(ViewIds.ui_iv_background) as ImageView).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_kid_right))
            }
            // Set after scoring but before moveToNext, because moveToNext hands both values to the
            // RESPONSE screen.
            lastAnswerWrong = isWrong
            lastUserResponse = userResponse
            moveToNext()
            isProcessing = false
        }
    }

    // called when listen to translate expression on click
    // #while RF
    override fun onResult(isWrong: Boolean, userResponse: String) {
        if (!isProcessing) {
            isProcessing = true
            // Same flow as onAnswerChecked but without changing the background. "user_input" makes
            // moveToNext show the RESPONSE screen for the current item.
            inputState = "user_input"
            if (isWrong) {
                onWrongAnswer()
            } else {
                onCorrectAnswer()
            }
            lastAnswerWrong = isWrong
            lastUserResponse = userResponse
            moveToNext()
            isProcessing = false
        }
    }

    // callback from the remember fragment
    override fun onSkip() {
        DebugLog.log(this, "FOLLOW - on return remember")
        if (!isProcessing){
            isProcessing = true
            // "user_learning" makes moveToNext show the next REMEMBER in the group, or go back to
            // savedIndex for the translate pass at the group's end.
            inputState = "user_learning"
            moveToNext()
            isProcessing = false
        }
    }

    // we need to trigger the feedback input state here, because we don't have it before
    override fun onAnswerConfirmed(isWrongAnswer: Boolean, userSaidIDontKnow: Boolean) {
        if (!isProcessing) {
            // In the out-of-lives branch isProcessing is not reset, so every guarded callback is
            // ignored while the fail popup is shown.
            isProcessing = true

                (findCachedViewById(ViewIds.ui_iv_background) as ImageView).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_kid_dashboard))



                if (outOfLives) {
                    handleOutOfLives()
                } else {
                    // remove the last wrong answer in case of skip
                    if (userSaidIDontKnow) {
                        if (wrongExpressions.size > 0) {
                            wrongExpressions.removeAt(wrongExpressions.size - 1)
                            errorStreak--
                        } else {
                            errorStreak = 0
                        }
                        // The expression still counts as done, so the progress bar moves forward.
                        remainingCount--
                    }
                    // The answer has been shown, so moveToNext goes to the advance helpers.
                    inputState = "answer_displayed"
                    moveToNext()
                    isProcessing = false
                }


        }
        }


    // - - - - - - - - - - - - - - - - - - UI  SECTION - - - - - - - - - - - - - - -
    // section to set layout stuff and trigger fragment mechanics, called from actions
    // locked by the state engine

    private fun showExercise(type: ExerciseType, expression: Expression = Expression(), showWrongFeedback: Boolean = false,previousResponse: String = "") {
        // The expression is handed to the settings object here. None of the fragment factories
        // below receives it as an argument.
        getAppSettings(this).setPurchaseInfo(expression)

        // The lesson header is made visible again for every exercise.
        val progBar = findCachedViewById(ViewIds.ui_cl_lesson_header) as ConstraintLayout
        progBar.visibility = View.VISIBLE

        var theType = type

        // deactivate audio for higher langs
        if (oCurLanguageSystem.isAdvanced || oCurLanguageSystem.isProfessional) {
            // Advanced and professional offers do not use the plain audio exercise. It is replaced
            // by the word-completion variant.
            if (theType == ExerciseType.AUDIO) {
                // we switch to 'COMPLETE WORD' MODE
                theType = ExerciseType.AUDIO_WORDS
            }
        }

        // get the transaction
        val tr = supportFragmentManager.beginTransaction()
        // Every branch replaces the content of container_lower_fragments and commits right away.
        // REMEMBER is the only one without the fade animations.
        when (theType) {
            ExerciseType.REMEMBER -> {
                val fragment = RememberFragment.newInstance()
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
            ExerciseType.TRANSLATE_WORDS -> {
                tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
                // This is the only fragment that gets lessonWordsString, which buildLessonWords
                // fills in onCreate before any exercise is shown.
                val fragment = TranslateWordsFragment2.newInstance(isLessonLoaded,learningPhase,lessonWordsString)
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
            ExerciseType.ASK -> {
                tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
                val fragment = AskFragment.newInstance(isLessonLoaded,responseMode)
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
            ExerciseType.RESPONSE -> {
                tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
                // Receives the feedback flag and the user's text from moveToNext, plus the modes
                // that decide how the answer is presented.
                val fragment = ResponseFragment.newInstance(showWrongFeedback,previousResponse,questionMode,lessonType,expressionMode)
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
            ExerciseType.AUDIO -> {
                tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
                val fragment = AudioPracticeFragment.newInstance(isLessonLoaded)
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
            ExerciseType.AUDIO_WORDS -> {
                tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
                val fragment = AudioWordsFragment.newInstance(isLessonLoaded)
                tr.replace(R.id.container_lower_fragments,fragment)
                tr.commit()
            }
        }
    }


    // LESSON LOGIC SECTION - main actions regarding the lesson
    private fun setupViews() {
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
        (findCachedViewById(ViewIds.ui_iv_abort) as ImageView)
            .setOnClickListener { onAbortClicked(it) }

        // Needs initHeartViews to have filled heartViews and set heartStartIndex. With
        // heartStartIndex 2, hearts 2 to 4 are shown full and hearts 0 and 1 are hidden.
        if(isHardMode){
            // we put the hearts back
            for(heartIndex in heartStartIndex until 5){
                heartViews[heartIndex].visibility = View.VISIBLE
                heartViews[heartIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.heart_pink))
            }
            // & we hide the others
            for(heartIndex in 0 until heartStartIndex){
                heartViews[heartIndex].visibility = View.GONE
            }

        } else{
            // we de-activate them
            for (heartView in heartViews){
                // Outside hard mode all five hearts are hidden.
                heartView.visibility = View.GONE
            }
        }
    }

    private fun onAbortClicked(view: View) {
        val button = findCachedViewById(ViewIds.ui_iv_abort) as ImageView
        // The button blinks before the popup is chosen.
        button.startAnimation(blinkAnimation)


        // we need to display the 'too easy' popup only in certain cases
        val unitIndexLoops = (unitIndex - (levelIndex - 1) * 12)
        // unitIndexLoops is unitIndex minus 12 times (levelIndex - 1). For level 2, unit 15 it is
        // 3, which is under 4, so the too-easy popup can show if the other conditions hold.
        if (tooEasyEnabled && lessonMode == "first_time" && unitIndexLoops < 4 && levelIndex <= 6) {
            showTooEasyPopup()
        } else {
            // we use the standard abort mechanics (and event)
            val popText = getString(R.string.pop_lesson_abort_text)
            val popTitle = getString(R.string.pop_lesson_abort_title).uppercase(Locale.getDefault())
            // The keyboard is hidden first so the popup is not covered.
            hideKeyboard()
            // Only the confirm action is given a handler. Declining leaves the lesson where it
            // was.
            DialogPopups(
                this,
                findCachedViewById(ViewIds.ui_popup_container) as FrameLayout
            ).showYesNoPopup(popText, popTitle) { onLeaveConfirmed() }
        }


    }

    // user confirmed leaving the lesson
    private fun onLeaveConfirmed() {
        // The abort is logged while the lesson fields still hold their current values, then the
        // popup is cleared and the activity leaves.
        logAbortUnit(false)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
        goToDashboard()
    }

    // show full screen things

    private fun showFullScreen(fullScreenType: FullScreenType, levelIndex1: Int = 1, unitIndex1: Int = 2, errorsCount1: Int = 0, heartsRemaining: Int = 5, successFlag: Boolean = false) {
        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.VISIBLE
        // Shown above the lower exercise container. onReturnResult hides it again.
        val tr = supportFragmentManager.beginTransaction()
        tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)


        when (fullScreenType) {
            FullScreenType.END_DEFAULT -> {
                // The end screen reads the activity's fields directly. The optional parameters of
                // showFullScreen are not passed on.
                val fragment = EndLessonFragment.newInstance(unitIndex, levelIndex, lessonType, difficulty,questionMode,unitViewsNb,correctCount)
                tr.replace(R.id.container_full_fragments,fragment)
                tr.commit()
            }
            FullScreenType.MIDDLE -> {
                // Middle screen between learning and revision. Its callback is onReturnResult.
                var fragment = ReturnRemarkFragment()
                tr.replace(R.id.container_full_fragments,fragment)
                tr.commit()

                // A success sound plays while the middle screen appears.
                playSuccessMidSound()
            }
        }
    }



    /**
     * The layout is inflated against the popup container with attachToRoot false, so the
     * LayoutParams are right. It is then added by hand below.
     */
    private fun showTooEasyPopup() {
        hideKeyboard()
        val inflater = layoutInflater
        val person_Layout = inflater.inflate(
            R.layout.popup_too_easy,
            findCachedViewById(ViewIds.ui_popup_container) as FrameLayout,
            false
        )


        // the back to school gif
        val gifIcon = person_Layout.findViewById<ImageView>(ViewIds.ui_iv_too_easy_icon)
        val backIcon = R.drawable.bag
        // Glide loads the bag drawable into the icon, center-cropped and without animation.
        val requestBuilder = Glide.with(applicationContext).load(backIcon)
        requestBuilder.centerCrop().dontAnimate().into(gifIcon)

        val theView = person_Layout.findViewById<TextView>(ViewIds.ui_tv_too_easy_title)
        theView.text = getString(R.string.pop_too_easy_title).uppercase(Locale.getDefault())

        // subtext
        val subTextView = person_Layout.findViewById<TextView>(ViewIds.ui_tv_too_easy_text)
        subTextView.text = getString(R.string.pop_too_easy_text)

        // TestButton
        val testButton = person_Layout.findViewById<TextView>(ViewIds.ui_tv_too_easy_test)
        testButton.text = getString(R.string.pop_too_easy_bt_test).uppercase(Locale.getDefault())

        // Quit button
        val quitButton = person_Layout.findViewById<TextView>(ViewIds.ui_tv_too_easy_quit)
        quitButton.text = getString(R.string.pop_too_easy_bt_quit).uppercase(Locale.getDefault())


        // do the button
        val buttonBt = person_Layout.findViewById<Button>(ViewIds.ui_bt_too_easy_quit)
        // Quit logs an abort and goes to the dashboard.
        buttonBt.setOnClickListener { v -> onTooEasyLeave(v) }

        val buttonTest = person_Layout.findViewById<Button>(ViewIds.ui_bt_too_easy_test)
        // Test logs an abort with too_easy set to true and opens the test explanations.
        buttonTest.setOnClickListener { v -> onTooEasyTest(v) }

        val dismissBut = person_Layout.findViewById<FrameLayout>(ViewIds.ui_fl_too_easy_dismiss)
        // Tapping the dismiss area only closes the popup, and the lesson goes on.
        dismissBut.setOnClickListener { v -> onTooEasyDismiss(v) }

        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).addView(person_Layout)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.VISIBLE
        // The popup container fades in.
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).startAnimation(animation)
    }

    private fun onTooEasyLeave(view: View) {
        view.startAnimation(blinkAnimation)
        // The abort is logged with too_easy false, the same as a plain abort.
        logAbortUnit(false)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
        goToDashboard()
    }

    private fun onTooEasyTest(view: View) {
        view.startAnimation(blinkAnimation)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
        logAbortUnit(true)
        // goToTestExplanations passes levelIndex + 1 and finishes this activity.
        goToTestExplanations()
    }

    private fun onTooEasyDismiss(view: View) {
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
    }


    /**
     * Start popup shown at the end of onCreate. Nothing begins until its button is tapped.
     */
    private fun showStartLessonPopup() {
        // inflate pop up and button
        val inflater = layoutInflater
        val person_Layout = inflater.inflate(
            R.layout.popup_start_lesson_kid,
            findCachedViewById(ViewIds.ui_popup_container) as FrameLayout,
            false
        )

        val button = person_Layout.findViewById<Button>(ViewIds.ui_bt_start_lesson)
        button.setOnClickListener { v -> onStartLessonClicked(v) }

        val levelTitle = person_Layout.findViewById<TextView>(ViewIds.ui_tv_lesson_title)
        // The title is built from unitIndex, for example "Leçon 4".
        levelTitle.text = "Leçon "+unitIndex
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).addView(person_Layout)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.VISIBLE

    }

    private fun onStartLessonClicked(view: View) {
        view.startAnimation(blinkAnimation)
        // The first exercise is committed before the popup is removed, so the lower container is
        // filled when the popup goes away.
        beginLesson()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.GONE
    }

    private fun showStartLesson() {
        // Single entry point that onCreate uses to open the start popup.
        showStartLessonPopup()
    }


    // FUNCTIONS THAT TRIGGERS ACTIONS OR LOCKED BY STATE ENGINE
    private fun beginLesson() {
        // mode is learning only if it's a first time written unit
        if (lessonType == "unit_written" && lessonMode == "first_time"){
            // Only a first-time written unit gets the REMEMBER-then-translate learning pass. Every
            // other lesson goes straight to revision.
            learningPhase = "learning"
        } else{
            learningPhase = "revision"
        }
        if (learningPhase == "learning"){
            // Reads index 0, which is safe because onCreate returns before this point when the
            // list is empty.
            showExercise(ExerciseType.REMEMBER,lessonExpressions[0])
        } else if (learningPhase == "revision"){
            // Audio question mode comes before askMode, so audio lessons show AUDIO even when
            // askMode is true.
            if (questionMode == "audio"){
                showExercise(ExerciseType.AUDIO,lessonExpressions[0])
            } else{
                if(askMode){
                    showExercise(ExerciseType.ASK,lessonExpressions[0])
                } else{
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[0])

                }
            }
        }

        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.GONE
        // The timer starts when the user taps start, not when the activity is created. Both log
        // helpers subtract this value.
        lessonStartTime = System.currentTimeMillis()

    }


    // if an error streak is available, we show it & update the expression mode var
    private fun startErrorStreak() {
        // clear error list & put the wrong expressions into the newly created list
        errorStreakExpressions.clear()
        // A copy is taken and wrongExpressions is cleared, so mistakes made during the replay are
        // gathered separately for the next replay.
        errorStreakExpressions.addAll(wrongExpressions)
        wrongExpressions.clear()
        currentErrorExpressionIndex = 0
        // The streak restarts at 0 and counts only mistakes made during this replay.
        errorStreak = 0
        // set the new expression mode which will be used to get the expression
        expressionMode = "wrong"
        // and we display the first expression in the error array
        if (questionMode == "audio"){
            // Shows the first item of the copy, using the same audio, ask or translate priority as
            // the normal flow.
            showExercise(ExerciseType.AUDIO,errorStreakExpressions[0])
        } else{

            if (askMode){
                showExercise(ExerciseType.ASK,errorStreakExpressions[0])
            } else {
                showExercise(ExerciseType.TRANSLATE_WORDS, errorStreakExpressions[0])
            }
        }
    }

    // on va juste avancer dans l'expression, loop zero
    private fun advanceErrorExpression() {
        // Shows the next item while any remain in the copy.
        if (currentErrorExpressionIndex < errorStreakExpressions.size - 1) {
            currentErrorExpressionIndex++

                if (questionMode == "audio"){
                    showExercise(ExerciseType.AUDIO,errorStreakExpressions[currentErrorExpressionIndex])
                } else if (askMode){
                    showExercise(ExerciseType.ASK, errorStreakExpressions[currentErrorExpressionIndex])
                } else{
                    showExercise(ExerciseType.TRANSLATE_WORDS, errorStreakExpressions[currentErrorExpressionIndex])
                }


        } else {
                // At the end of the copy, errorStreak > 0 means some replayed items were missed
                // again.
                if ((errorStreak > 0)) {
                    // Fin du batch si on a encore un streak d'erreur qui reste
                    if ((!isLastExpression) && (errorStreak < maxStreak)) {
                        // Normal progress resumes if this is not the last expression and the
                        // streak is under maxStreak. For example, replaying [A,B] with only A
                        // missed gives errorStreak 1, under 2, so the flow advances.
                        advanceExpression()
                    } else {
                        // Otherwise the new mistakes are replayed at once.
                        startErrorStreak()
                    }
                } else {
                    // Si on a validé tous les streaks, on repasse à l'expression suivante
                    advanceExpression()
                }
        }
    }

    // on avance au prochain exercice
    private fun advanceExpression(){
        // Switches back to the main list before deciding what comes next.
        expressionMode = "normal"

        if(isLastExpression){

            if(learningPhase == "revision"){
                finishLesson()
            } else if(learningPhase == "learning"){
                // In learning, units up to 3 end here. Later units show the middle screen, which
                // offers the revision pass.
                if (unitIndex <= 3) {
                    finishLesson()
                } else {
                    showFullScreen(FullScreenType.MIDDLE)
                }
            }
        } else{
        // Moves one step in the main list, then shows the exercise that fits the phase.
        currentExpressionIndex++


                if(learningPhase == "revision"){
                    if ( (questionMode == "audio")){
                        showExercise(ExerciseType.AUDIO,lessonExpressions[currentExpressionIndex])
                    } else if(askMode){
                        showExercise(ExerciseType.ASK,lessonExpressions[currentExpressionIndex])
                    } else{

                        showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])
                    }
                } else if(learningPhase=="learning"){
                    // In learning a new group starts here, so its first index is saved for the
                    // translate pass that follows the REMEMBER pass.
                    savedIndex = currentExpressionIndex
                    showExercise(ExerciseType.REMEMBER,lessonExpressions[savedIndex])

                }
        }
    }


    // next step once the answer has been displayed
    private fun advanceAfterAnswer() {

        // Next step once feedback has been shown for a main-list item in "normal" mode.
        if (learningPhase == "learning"){
            if (!isNewGroup){
                // Inside a group (in the translate pass) the flow moves to the next item without
                // any replay check.
                currentExpressionIndex++
                if (askMode){
                    showExercise(ExerciseType.ASK,lessonExpressions[currentExpressionIndex])
                } else{
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])
                }
            } else{
                if(isLastExpression){
                    // At the end of the lesson any remaining mistakes are replayed before the
                    // lesson finishes or the middle screen shows.
                    if (errorStreak > 0) {
                        startErrorStreak()
                    } else{
                        if (unitIndex <= 3) {
                            finishLesson()
                        } else {
                            showFullScreen(FullScreenType.MIDDLE)
                        }
                    }
                } else {
                    // At a group boundary a replay starts once errorStreak reaches maxStreak.
                    // Otherwise the next group begins with REMEMBER.
                    if (errorStreak >= maxStreak) {

                        startErrorStreak()
                    } else {
                        currentExpressionIndex++
                        savedIndex = currentExpressionIndex
                        showExercise(ExerciseType.REMEMBER, lessonExpressions[savedIndex])
                    }
                }
            }
        } else if (learningPhase == "revision"){
            // In revision the last expression replays remaining mistakes unless hard mode is on.
            // Hard mode finishes directly.
            if(isLastExpression){
                if ((errorStreak > 0) && (!isHardMode)){
                    startErrorStreak()
                } else{
                    finishLesson()
                }
            } else {
                // With maxStreak 2, the second unreplayed mistake starts a replay before the next
                // expression. In hard mode (99) this practically never happens.
                if (errorStreak >= maxStreak) {
                    startErrorStreak()
                } else {
                    currentExpressionIndex++
                    if (questionMode == "audio"){
                        showExercise(ExerciseType.AUDIO,lessonExpressions[currentExpressionIndex])
                    } else if (askMode){
                        showExercise(ExerciseType.ASK,lessonExpressions[currentExpressionIndex])
                    } else{
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])

                    }
                }
            }
        }
    }


    // SHOW A FAIL POPUP WHEN THAT MUST HAPPEN! - FAIL A CERTIFICATION
    private fun showFailPopup() {
        // Full popup with a single back button, shown when hard mode runs out of hearts.
        val inflater = layoutInflater
        val failLayout = inflater.inflate(
            R.layout.popup_fail,
            findCachedViewById(ViewIds.ui_popup_container) as FrameLayout,
            false
        )


        // --- TITLE
        val stringButton = failLayout.findViewById<Button>(ViewIds.ui_bt_fail_back)
        // The back button goes to the dashboard.
        stringButton.setOnClickListener { v -> onFailRetryClicked(v) }
        val stringTitle = getString(R.string.certif_fail_title)
        val stringTitleView = failLayout.findViewById<TextView>(ViewIds.ui_tv_fail_title)
        stringTitleView.text = stringTitle.format(3)


        // --- DISPLAY THE POPUP
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).removeAllViews()
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).addView(failLayout)
        (findCachedViewById(ViewIds.ui_popup_container) as FrameLayout).visibility = View.VISIBLE
        // Plays the wrong-answer sound as the popup appears.
        playWrongSound()
    }

    private fun onFailRetryClicked(view: View) {
        view.startAnimation(blinkAnimation)
        // No retry inside this screen. The dashboard is opened and this activity is finished.
        goToDashboard()
    }

    /**
     * The navigation helpers below all start their target with a fade and call finish, so the
     * lesson leaves the back stack.
     */
    private fun goToDashboard() {
        val intent = Intent(this, Activity_Kids_Dashboard::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun goToMainMinimal() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun goToTestExplanations() {
        val intent = Intent(this, Activity_Test_Explanations::class.java)
        // The test explanations screen receives the level after the current one.
        intent.putExtra("firstLockedLevelIndex", levelIndex + 1)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }



    // actions to manage lifes
    private fun updateHearts() {
        // Fills in the first errorsCount hearts starting at heartStartIndex. With heartStartIndex
        // 2 and two errors, indices 2 and 3 switch to the used-heart drawable.
        for (heartIndex in 0 until errorsCount){
            val displayHeartIndex = heartStartIndex+heartIndex
            // An index past the fifth heart is not drawn. The context is logged to Crashlytics and
            // a non-fatal exception is recorded, without crashing.
            if(displayHeartIndex < heartViews.size){
                heartViews[displayHeartIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.heart))
            } else {
                val crashInfo =
                    "Exception Details. " +
                            "- levelIndex: $levelIndex " +
                            "- unitIndex: $unitIndex " +
                            "- lessonType: $lessonType "+
                            "- revisionDifficulty: $difficulty " +
                            "- unitViewsNb: $unitViewsNb " +
                            "- certifIndex: $certifIndex " +
                            "- certifPartIndex: $certifPartIndex " +
                            "- errorsNbInLesson: $errorsCount"+
                            "- heartStartIndex0: $heartStartIndex"

                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log(crashInfo)

                FirebaseCrashlytics
                    .getInstance()
                    .recordException(RuntimeException("Index out of bounds for Heart Display in LessonActivity"))
            }

        }
    }


    /**
     * Must run before setupViews and before any wrong answer, because both use heartViews and
     * heartStartIndex.
     */
    private fun initHeartViews() {

        isHardMode = false
        // Certification parts from 2 on, and difficulty 3, turn on hard mode.
        if ((certifPartIndex >= 2) || (difficulty == 3)){
            isHardMode = true
        }
        // the expected number of errors is defined in the language helper according to the difficulty
        maxErrors = LanguageHelper.getCertificateUnits(lessonType,difficulty)
        // The allowed errors take up the rightmost hearts. For example, maxErrors 3 leaves
        // heartStartIndex 2.
        heartStartIndex = 5-maxErrors

        val hearts = arrayOf(
            findCachedViewById(ViewIds.ui_iv_life_1) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_2) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_3) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_4) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_5) as ImageView
        )
        // Lookup order matches life_1 to life_5, so index 0 is the leftmost heart.
        heartViews = arrayListOf(*hearts)
    }

    private fun hideKeyboard() {
        val currentFocus = currentFocus
        // Without a focused view there is no window token, so nothing is hidden.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    // LIFE CYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each later step reads state that the earlier steps set, so this order has to be kept.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lesson_kids)

        val settings = getAppSettings(this)
        // An invalid session goes to the splash screen and returns before any lesson state is
        // read.
        if (!settings.isValidSession()) {
            goToSplash()
            return
        }

        // Missing extras fall back to these defaults: level 1, unit -1, difficulty 1, no views,
        // certification 1 part 1.
        levelIndex = intent.getIntExtra("levelIndex", 1)
        unitIndex = intent.getIntExtra("unitIndex", -1)
        // The !! makes a missing lessonType extra throw here.
        lessonType = intent.getStringExtra("lessonType")!!
        difficulty = intent.getIntExtra("difficulty", 1)
        unitViewsNb = intent.getIntExtra("unitViewsNb", 0)
        recoPartIndex = intent.getIntExtra("recoPartIndex", 0)
        recoStepIndex = intent.getIntExtra("recoStepIndex", 0)
        certifIndex = intent.getIntExtra("certifIndex", 1)
        certifPartIndex = intent.getIntExtra("certifPartIndex", 1)
        val isReview = unitViewsNb > 0
        // Any earlier view of the unit makes this a review lesson.
        lessonMode = if (isReview) "review" else "first_time"

        // answer mode et question mode définissent d'autres types d'exercice que ceux par défaut
        setAnswerAndQuestionModes()


        // These two have to be set before updateAskMode logs the user and before
        // loadLessonExpressions reads the offer.
        oCurrentUser = getAppSettings(this).getOrCreateUserRecord()
        oCurLanguageSystem = getAppSettings(this).resolveOffer()


        DebugLog.log(this, "Follow - lesson mode $lessonMode - question mode $questionMode - lessontype $lessonType - answerMode $answerMode")
        updateAskMode()

        loadLessonExpressions()
        // The word list is built from the loaded expressions, so it must come after loading.
        buildLessonWords()


        // if no expressions are loaded - log + get back to home activity
        if (lessonExpressions.count() == 0) {
            val crashInfo =
                "Exception Details. " +
                        "- levelIndex: $levelIndex " +
                        "- unitIndex: $unitIndex " +
                        "- lessonType: $lessonType"+
                        "- revisionDifficulty: $difficulty" +
                        "- unitViewsNb: $unitViewsNb" +
                        "- certifIndex: $certifIndex" +
                        "- certifPartIndex: $certifPartIndex"

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log(crashInfo)

            FirebaseCrashlytics
                .getInstance()
                .recordException(RuntimeException("Lesson expressions have a size of 0 in LessonActivity"))

          ActivityNavigator(this).openHomeScreen()
            return

        }

        // init heart views
        initHeartViews()

        // load the animations
        loadAnimations()

        // Hearts and animations are set up before this so that setupViews and the click handlers
        // find them ready.
        setupViews()


        // + - - - - Setup initial state - - - - - - - - - - -
        resetLessonState()

        // Counters and the bar are reset first, then the start popup waits for the user.
        showStartLesson()
    }
    private fun updateAskMode() {

        // askMode is on for review of written units, and for first-time recaps and certification
        // parts below 3.
        askMode = false
        if(lessonMode=="review"){
            if(lessonType=="unit_written"){
                askMode = true
            }
        } else{
            // Uses contains, so any lessonType with "recap" or "certif" in it matches.
            if(lessonType.contains("recap")){
                askMode = true
            } else if(lessonType.contains("certif")){
                if(certifPartIndex < 3){
                    askMode = true
                }
            }
        }

        // Logging only. It does not change askMode.
        DebugLog.log(this, "FOLLOW - user curTargetLangExperience"+oCurrentUser.curTargetLanguageExp)
        if (oCurLanguageSystem.isAdvanced) {
            DebugLog.log(this, "FOLLOW - is cur lang advanced? true")
        } else{
            DebugLog.log(this, "FOLLOW - is cur lang advanced? false")
        }


    }

    private fun buildLessonWords() {
        val theList = lessonExpressions

        var expressionStringBuilder = ""
        // loop in expressions & add words
        for (expression in theList){
            // Each target expression is appended followed by a space.
            expressionStringBuilder += expression.targetExpression+" "
        }
        // The joined text is passed through the app's dropLast extension before cleaning.
        val fullWithdoubles= expressionStringBuilder.dropLast()
        // punctuation is removed before the words are split
        val fullWithdoubles2  = fullWithdoubles.replace("!","")

        // "!" and "?" are removed and the ends are trimmed. Other punctuation stays attached to
        // the words.
        val fullWithdoubles3= fullWithdoubles2.replace("?","").trim()

        // Splits on single spaces. Words keep their case, so "Hello" and "hello" are both kept.
        val finList = fullWithdoubles3.split(" ")
        // then do a cleaning of double words
        for(word in ArrayList<String>(finList)){
            // A word is added only if it is not already in the list. For example, "Hi! Tom" and
            // "Hi Anna?" give "Hi Tom Anna".
            if(!lessonWordsString.split(" ").contains(word)){
                lessonWordsString += word+" "
            }
        }
        // and drop last again
        lessonWordsString = lessonWordsString.dropLast()

        DebugLog.log(this, "FOLLOW - lessonWordsString "+lessonWordsString)
    }

    private fun setAnswerAndQuestionModes() {
        // A lessonType that matches none of these lists leaves answerMode "click" and questionMode
        // empty, which later means the ask or translate exercises.
        when(lessonType){
            "unit_audio","mid_recap_audio","end_recap_audio","certif_audio" -> {
                answerMode = "click"
                // Audio lessons answer by clicking but present the question as audio.
                questionMode = "audio"
            }
            "mid_recap_oral","unit_oral","end_recap_oral","certif_oral" -> {
                answerMode = "oral"
                // Oral lessons use the written question flow, with answerMode "oral".
                questionMode = "written"
                // norms exercises, but user has to speak
            }
            "mid_recap_written","unit_written","end_recap_written","certif_written" -> {
                // base case
                answerMode = "click"
                questionMode = "written"
            }
        }
    }

    private fun resetLessonState() {
        // Both counters start at the list size, so the bar begins at 0 of 1000.
        remainingCount = lessonExpressions.size
        totalCount = remainingCount
        (findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar).max = 1000

        // reset the progressbar
        val progbar = findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar
        // A max of 1000 gives the bar fine steps. updateProgressBar works on the same scale.
        progbar.progress = 0 //set first as 0
        currentExpressionIndex = 0
        currentErrorExpressionIndex = 0
        // Empties both mistake lists and restarts the counters, so a lesson begins with no replay
        // pending.
        errorStreakExpressions.clear()
        wrongExpressions.clear()
        currentGroupId = 0
        savedIndex = 0

        previousProgress = 0f
        progress = 0f
        expressionMode = "normal"
        errorStreak = 0
        errorsCount = 0
        correctCount = 0
    }

    private fun loadAnimations() {
        // All three are loaded before setupViews attaches the click handlers that use
        // blinkAnimation.
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)

    }

    private fun loadLessonExpressions() {
        DebugLog.log(this, "FOLLOW - get lesson expressions")
        // Recap lessons get an expression set generated from the level and difficulty.
        if (lessonType == "mid_recap_written" ||
            lessonType == "mid_recap_audio" ||
            lessonType == "mid_recap_oral" ||
            lessonType == "end_recap_written" ||
            lessonType == "end_recap_audio" ||
            lessonType == "end_recap_oral") {
            // get a recap sample
            val factory = LessonFactory(this)
            lessonExpressions = factory.buildTypedLesson(levelIndex, oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName,difficulty,lessonType)
        } else if (lessonType == "certif_written" ||
            lessonType == "certif_audio" ||
            lessonType == "certif_oral"){
            // Certification lessons get the set for the given certification and part.
            lessonExpressions = LessonFactory(this).buildUnitSetLesson(certifIndex,certifPartIndex,lessonType)
        } else{
        // it's a normal unit, it's a bit different
            if(unitIndex % 3 == 0){
                // Regular units whose index is a multiple of 3 (3, 6, 9 and so on) get a recap
                // sample instead of their own expressions.
                val factory = LessonFactory(this)
                lessonExpressions = factory.buildRecapSample(unitIndex,oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName)
            } else {

                // use minword to build lessons
                val factory = LessonFactory(this)
                // The other units query expressions by unit for the current language pair.
                lessonExpressions = factory.queryMinWordExpressions(
                    unitIndex,
                    oCurLanguageSystem.sourceLanguage,
                    oCurLanguageSystem.courseName
                )

                DebugLog.log(this, "FOLLOW - unit index: "+unitIndex+" | source lang:"+oCurLanguageSystem.sourceLanguage + " target lang:"+oCurLanguageSystem.courseName+" | size :"+lessonExpressions.size)

                // some expressions are removed from specific units
                if(oCurLanguageSystem.sourceLanguage == "french"){
                    // Course-specific removals for French speakers. removeAt throws if the list is
                    // shorter than the index.
                    if(oCurLanguageSystem.courseName == "english"){
                        if(levelIndex == 1 && unitIndex == 1){
                            // Index 2 is removed before index 0 so that the first removal does not
                            // shift the other target. Removing 0 first would turn the original
                            // item 3 into index 2.
                            lessonExpressions.removeAt(2)
                            lessonExpressions.removeAt(0)
                        } else if(levelIndex == 1 && unitIndex == 2){
                            lessonExpressions.removeAt(2)
                            lessonExpressions.removeAt(0)
                        }

                    } else if(oCurLanguageSystem.courseName == "german"){
                        if((levelIndex == 4 && unitIndex == 1)){
                            val nIndex = 1
                            // Removes the second expression from level 4, unit 1.
                            lessonExpressions.removeAt(nIndex)
                        }

                    } else if(oCurLanguageSystem.courseName == "italian"){
                        when(levelIndex){
                            1 ->{
                                if(unitIndex==1 ){
                                    val nIndex = 1
                                    // Removes the second expression from unit 1 of levels 1 and 2.
                                    lessonExpressions.removeAt(nIndex)
                                }
                            }
                            2->{
                                if(unitIndex==1 ){
                                    val nIndex = 1
                                    lessonExpressions.removeAt(nIndex)
                                }
                            }
                        }

                    } else if(oCurLanguageSystem.courseName == "chinese"){
                        when(levelIndex){
                            1 ->{
                                if(unitIndex==1 ){
                                    val nIndex = 1
                                    // Same removal as for Italian: the second expression of unit 1
                                    // in levels 1 and 2.
                                    lessonExpressions.removeAt(nIndex)
                                }
                            }
                            2->{
                                if(unitIndex==1 ){
                                    val nIndex = 1
                                    lessonExpressions.removeAt(nIndex)
                                }
                            }
                        }
                    }
                }



            }
        }
    }

    // - - - - - - - - - - - - - - - - - ENGINE SECTION - - - - - - - - - - - - - -
    // big engine to manage what is displayed to the user

    private fun moveToNext() {

        // Central dispatcher. Every step ends in this method, which shows the next exercise and
        // then redraws the bar.
        DebugLog.log(this, "FOLLOW - move to next - errors nb: $errorsCount")

        // Computed from the main-list index even during a replay, so the advance helpers know
        // whether the main list is finished.
        isLastExpression = currentExpressionIndex >= (lessonExpressions.size - 1)

        currentGroupId = lessonExpressions[currentExpressionIndex].groupID
        // When the current item is the last one, the || stops before index + 1 is read, so the
        // list is never read past its end. For example, with groupIDs [1,1,2] at index 1, the next
        // ID 2 differs, so isNewGroup is true.
        isNewGroup = (isLastExpression || (learningPhase != "learning") || (lessonExpressions[currentExpressionIndex + 1].groupID != currentGroupId))
        maxStreak = computeMaxStreak()

        // After a REMEMBER skip the next REMEMBER in the group is shown. At the group's end the
        // flow goes back to savedIndex and starts the translate pass. For example, with a group at
        // 3 to 5, REMEMBER is shown for 3, 4 and 5, then translate for 3.
        if (inputState == "user_learning") {
            // ici : c'est un skip, new group est déterminé par rapport au morceau
            if (!isNewGroup){
                currentExpressionIndex++
                    showExercise(ExerciseType.REMEMBER,lessonExpressions[currentExpressionIndex])

            } else {
                currentExpressionIndex = savedIndex
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])
            }
        } else if (inputState == "remark_displayed") {
            if (!isNewGroup) {
                currentExpressionIndex++
                showExercise(ExerciseType.REMEMBER, lessonExpressions[currentExpressionIndex])
            } else {
                currentExpressionIndex = savedIndex
                    showExercise(ExerciseType.TRANSLATE_WORDS,lessonExpressions[currentExpressionIndex])
            }
        } else if(inputState == "user_input"){
            // si l'utilisateur a entré quelque chose, on affiche la réponse
            if(expressionMode == "normal"){


                // The RESPONSE screen shows the answer for the current item of the active list,
                // with the wrong flag and the user's text.
                showExercise(ExerciseType.RESPONSE,lessonExpressions[currentExpressionIndex],lastAnswerWrong,lastUserResponse)


            } else if(expressionMode == "wrong"){
                showExercise(ExerciseType.RESPONSE,errorStreakExpressions[currentErrorExpressionIndex],lastAnswerWrong,lastUserResponse)

            }
        } else if(inputState == "answer_displayed"){
            if(expressionMode == "normal"){

                // "normal" mode goes on through the main-list logic, and "wrong" mode through the
                // replay logic.
                advanceAfterAnswer()

            } else if(expressionMode == "wrong"){
                advanceErrorExpression()
            }
        }

        // The bar is redrawn after every step, starting from the last value shown.
        updateProgressBar()

    }


    // SOUNDS
    private fun playWrongSound() {
        // The previous player is released first so that only one sound plays at a time.
        releaseMediaPlayer()
        val resource = LanguageHelper.findAudioResource(this, "test_wrong_answer")
        if (resource != null) {
            // A null resource plays nothing, and any exception from create or start is ignored, so
            // a missing sound never stops the lesson.
            try {
                mediaPlayer = MediaPlayer.create(this, resource)
                mediaPlayer?.start()
            } catch (_: Exception) {
            }
        }
    }

    private fun playSuccessMidSound() {
        releaseMediaPlayer()
        val resource = LanguageHelper.findAudioResource(this, "success_mid")
        if (resource != null) {
            try {
                mediaPlayer = MediaPlayer.create(this, resource)
                mediaPlayer?.start()
            } catch (_: Exception) {
            }
        }
    }


    private fun goToSplash() {
        // Opened when the session is not valid. This activity finishes so it is not left
        // underneath.
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    // - - - - - - - - - - - - - - - TOOL SECTION - - - - - - - - - - - -
    // utils functions to perform classic and re-usable actions

    private fun logAbortUnit(tooEasy: Boolean){
        lessonEndTime = System.currentTimeMillis()
        // Integer division by 1000 gives whole seconds.
        val timeSpentInSeconds = (lessonEndTime - lessonStartTime) / 1000
        // Analytics failures are ignored so that aborting the lesson cannot fail.
        try {
            val analyticsLogger = AnalyticsLogger(this.applicationContext)
            val params = Bundle()
            params.putString("cur_lang", oCurLanguageSystem.courseName)
            params.putInt("cur_level_index", levelIndex)
            params.putInt("unit_index", unitIndex)
            // progress is on the bar's 0 to 1000 scale, not a percentage.
            params.putFloat("progress", progress)
            params.putInt("errors_nb", errorsCount)
            params.putLong("time_spent", timeSpentInSeconds)
            params.putBoolean("too_easy", tooEasy)
            analyticsLogger.logEvent("abort_unit", params)

        } catch (_: Exception) {
        }
    }

    private fun logFinishUnit() {
        // Log unit completion
        lessonEndTime = System.currentTimeMillis()
        val timeSpentInSeconds = (lessonEndTime - lessonStartTime) / 1000

        try {
            // Log the unit completion event
            val analyticsLogger = AnalyticsLogger(this.applicationContext)
            // Same fields as the abort event, but with the skip flag and lessonType instead of
            // progress.
            val params = Bundle().apply {
                putString("cur_lang", oCurLanguageSystem.courseName)
                putInt("cur_level_index", levelIndex)
                putInt("unit_index", unitIndex)
                putBoolean("has_skipped_second_loop", hasSkippedSecondLoop)
                putInt("errors_nb", errorsCount)
                putLong("time_spent", timeSpentInSeconds)
                putString("unit_mode", lessonType)
            }
            analyticsLogger.logEvent("finish_unit", params)

        } catch (e: Exception) {
        }
    }

    private fun onCorrectAnswer() {
        // Counts the answer as correct and as done. Both values are read at the end of the lesson
        // and by the bar.
        correctCount++
        remainingCount--
    }

    private fun handleOutOfLives() {
        // Only shows the popup. State is left as it is until the user goes back to the dashboard.
        showFailPopup()
    }

    private fun onWrongAnswer() {
        // errorStreak and errorsCount both go up on every wrong answer, in any mode.
        errorStreak++
        errorsCount++

        if(isHardMode){

            // In hard mode a miss still counts as done, the hearts are redrawn, and outOfLives
            // turns true when errorsCount reaches maxErrors. The callers check outOfLives after
            // this call.
            remainingCount--
            // draw hearts based on context
            updateHearts()

            // call fail popup if needed
            outOfLives = errorsCount == maxErrors




        }

            // The missed item is taken from the list that is active, so a miss during a replay is
            // queued again.
            if(expressionMode == "normal"){
                wrongExpressions.add(lessonExpressions[currentExpressionIndex])
            } else if (expressionMode == "wrong"){
                wrongExpressions.add(errorStreakExpressions[currentErrorExpressionIndex])
            }


    }


    private fun updateProgressBar() {
        // The fill is the done share of 1000. For example, 8 expressions with 6 remaining give
        // 1000 - 750 = 250.
        progress =
            (1000f - (remainingCount.toFloat() / totalCount.toFloat()) * 1000)
        // Animates from previousProgress to the new value over one second.
        val progressAnimation = ProgressAnimation(
            findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar,
            previousProgress,
            progress,
            "lesson"

        )
        progressAnimation.duration = 1000 // 1 second
        (findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar)
            .startAnimation(progressAnimation)
        // Stored so that the next animation continues from this point.
        previousProgress = progress
    }

    private fun computeMaxStreak(): Int {
        // Hard mode uses 99, which keeps mid-lesson replays from starting. Otherwise the limit is
        // 2 in both phases.
        return if (isHardMode) 99 else {
            if (learningPhase == "revision") {
                2
            } else {
                2
            }
        }
    }

    fun finishLesson() {
        // The user record is saved and the finish is logged before the end fragment appears.
        getAppSettings(this).setUserRecord(oCurrentUser)
        logFinishUnit()
        showFullScreen(FullScreenType.END_DEFAULT)
    }


    // stops and releases mediaplayer
    fun releaseMediaPlayer() {
        // stop, reset and release run in order, and the field is cleared so the next sound creates
        // a fresh player.
        if (mediaPlayer != null) {
            // Stop the media player
            mediaPlayer?.stop()
            // Reset the media player to its uninitialized state
            mediaPlayer?.reset()
            // Release the resources associated with the media player
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy when the activity is destroyed.
        releaseMediaPlayer()
        super.onDestroy()

    }

    /**
     * The first lookup of an id calls findViewById and caches the result if it is not null. Later
     * calls reuse that view, and a missing id is looked up again each time.
     */
    fun findCachedViewById(id: Int): View? {
        val map = viewCache
        var view = map[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                map[id] = view
            }
        }
        return view
    }
}
