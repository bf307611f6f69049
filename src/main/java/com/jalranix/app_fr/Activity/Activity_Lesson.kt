/*
 * Runs one lesson as a state machine over a list of expressions. onCreate reads the lesson kind
 * from the intent, loads the expressions and derives the question, answer and ASK modes, then
 * beginLesson puts the first exercise in the lower fragment container. Exercise fragments report
 * through listener callbacks that update the counters, record the finished step in inputState and
 * call moveToNext, which picks the next screen from that step, the learning phase and whether a
 * replay is running. Wrong answers are gathered and replayed as their own list while the main
 * index waits, and finishLesson chooses an end screen by lesson kind, with openScreen slipping in
 * a badge screen before leaving. In hard mode errors are capped and shown as hearts, and reaching
 * the cap brings up the fail popup.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import base.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranix.app_fr.Fragments.Learning.TranslateWordsFragment
import com.jalranix.app_fr.Fragments.Learning.TranslateWordsInputFragment
import com.jalranix.app_fr.R
import app.billing.ViewIds
import app.lesson2.AskFragment
import app.lesson2.AudioPracticeFragment
import app.lesson2.AudioWordsFragment
import app.lesson2.AudioWordsFragment2
import app.lesson2.CertifEndFragment
import app.lesson2.EndBadgeFragment
import app.lesson2.EndLessonFragment
import app.lesson2.EndLessonFragment2
import app.lesson2.RecognitionFragment
import app.lesson2.RemarkFragment
import app.lesson2.RememberFragment
import app.lesson2.ResponseFragment
import app.lesson2.ReturnRemarkFragment
import app.lesson2.TranslateFragment
import app.model.Expression
import app.model.Language
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger
import app.progress.BadgeRepository
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.ProgressBarAnimation as ProgressAnimation
import app.progress.UserRepository
import app.progress.getAppSettings
import java.util.Locale

/**
 * The adult lesson: the same state engine as KidsLessonActivity, with the lesson2 and Learning
 * exercises, the hearts of hard mode and the adult end screens.
 */
class Activity_Lesson : BaseActivity(),
    RememberFragment.OnNextRequestedListener,
    RemarkFragment.OnReturnRemarkListener,
    ResponseFragment.ResponseListener,
    AskFragment.AskListener,
    AudioPracticeFragment.ResultListener,
    AudioWordsFragment.AnswerListener,
    AudioWordsFragment2.AudioWordsListener,
    TranslateFragment.Listener,
    TranslateWordsFragment.Listener,
    TranslateWordsInputFragment.ResultListener,
    RecognitionFragment.OnRecoFragmentInteraction,
    ReturnRemarkFragment.ReturnListener,
    EndLessonFragment.Listener,
    EndLessonFragment2.Listener,
    EndBadgeFragment.EndBadgeListener,
    CertifEndFragment.CertifEndListener {

    // declare global variables
    private var outOfLives = false
    /**
     * First of the five heart views in use; hearts before it stay hidden.
     */
    private var heartStartIndex: Int = 0
    /**
     * Errors allowed in hard mode; the error that reaches it sets outOfLives.
     */
    private var maxErrors: Int = 0
    /**
     * When true, questions open with the ASK screen instead of the answer exercise, unless
     * showQuestion finds a mode that takes priority.
     */
    private var askMode = false
    private var isHardMode = false

    private lateinit var oCurrentUser: UserAccount
    private lateinit var oCurLanguageSystem: Language

    private var mediaPlayer: MediaPlayer? = null
    private lateinit var blinkAnimation: Animation

    /**
     * Expressions still to finish, out of totalCount; it drives the progress bar and drops on a
     * right answer, a skip, or in hard mode a wrong one.
     */
    private var remainingCount: Int = 0
    private var totalCount: Int = 0
    private var currentGroupId: Int = 0
    /**
     * Position in lessonExpressions; it does not move while a replay runs, so the lesson resumes
     * from it afterwards.
     */
    private var currentExpressionIndex: Int = 0
    private var currentErrorExpressionIndex: Int = 0
    /**
     * Index of the first expression of the current learning group: its quiz restarts here once all
     * REMEMBER screens of the group are shown.
     */
    private var savedIndex: Int = 0
    private var isLastExpression = false
    private var isNewGroup = false

    private var unitIndex: Int = 0
    private var levelIndex: Int = 0
    /**
     * Progress values are on the bar's 0 to 1000 scale set in resetLessonState.
     */
    private var previousProgress = 0f
    private var progress = 0f
    private var lastAnswerWrong: Boolean = false
    /**
     * Misses since the last replay started; a replay begins when it reaches maxStreak or, with
     * misses left, at the end of the list.
     */
    private var errorStreak = 0
    private var errorsCount = 0
    private var maxStreak = 0
    private var correctCount = 0
    private var lessonStartTime: Long = 0
    private var difficulty: Int = 1
    /**
     * Above 0 it makes lessonMode "review", which turns off the learning phase.
     */
    private var unitViewsNb: Int = 0
    /**
     * Set only while a handler runs, so it blocks callbacks that arrive during that handler; a
     * later call proceeds normally.
     */
    private var isProcessing = false
    private var certifIndex: Int = 1
    private var certifPartIndex: Int = 1
    // badge reached by this lesson's kms, shown once the end screen is left
    private var newBadgeIndex = 0
    /**
     * Target remembered by openScreen while a badge screen is shown; onContinue(overlay) uses it
     * again afterwards.
     */
    private var pendingScreen = "main"
    // whole-level review: expressions already played in the earlier parts
    private var reviewedCount = 0

    // cache of the views already looked up by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private var heartViews = ArrayList<ImageView>()
    private var lessonExpressions = ArrayList<Expression>()
    private var reviewExpressions = ArrayList<Expression>()
    /**
     * Space-separated distinct target words handed to the word-tile exercises.
     */
    private var lessonWordsString = ""
    /**
     * Misses collected since the last replay; startErrorStreak moves them into
     * errorStreakExpressions.
     */
    private var wrongExpressions = ArrayList<Expression>()
    private var errorStreakExpressions = ArrayList<Expression>()
    /**
     * The step just completed, read by moveToNext: "user_learning" or "remark_displayed" after a
     * REMEMBER or remark screen, "user_input" after an answer, "answer_displayed" after feedback
     * or a skip.
     */
    private var inputState: String = ""
    /**
     * "normal" or "wrong"; in "wrong" the current expression comes from the replay list.
     */
    private var expressionMode: String = "normal"
    /**
     * "learning" interleaves REMEMBER screens with quizzes group by group; "revision" asks every
     * expression directly.
     */
    private var learningPhase: String = "revision"
    private var lastUserResponse: String = ""
    // the answer mode of the last exercise shown, for the response screen
    private var lastAnswerMode: String = "click"

    private var lessonType: String = ""
    private var lessonMode: String = ""
    /**
     * Set together with questionMode by setAnswerAndQuestionModes from lessonType; showQuestion
     * reads both to pick the exercise.
     */
    private var answerMode: String = "click"
    private var questionMode: String = ""

    /**
     * Every kind of screen for the lower container; showExercise maps each to its fragment and to
     * an answer mode.
     */
    enum class ExerciseType {
        REMEMBER, REMARK, TRANSLATE_WORDS, WORDS_INPUT, TRANSLATE, RESPONSE, AUDIO, AUDIO_WORDS, AUDIO_CHOICES, ASK, RECO
    }

    // - - - - - - - - - - - - - - - - - - RESULTS SECTION - - - - - - - - - - - -
    // section to manage fragment results and trigger reactions

    override fun onBackPressed() {
        // I do nothing here, just remove the default action
    }

    override fun onContinue2() {
        // we do nothing
    }

    // callback from the remember fragment: the grammar remark, if any, comes before the next step
    override fun onNextRequested() {
        if (!isProcessing) {
            isProcessing = true
            // In the learning phase currentExpressionIndex points at the expression whose REMEMBER
            // screen was just shown.
            val expression = lessonExpressions[currentExpressionIndex]
            // With a remark, the REMARK screen comes first and its return reaches onReturnRemark,
            // whose state moveToNext handles exactly like user_learning.
            if (expression.remark.isNotEmpty()) {
                showExercise(ExerciseType.REMARK, expression)
            } else {
                inputState = "user_learning"
                moveToNext()
            }
            isProcessing = false
        }
    }

    override fun onReturnRemark(hasError: Boolean) {
        if (!isProcessing) {
            isProcessing = true
            inputState = "remark_displayed"
            moveToNext()
            isProcessing = false
        }
    }

    // called when listen to ReturnRemarkFragment callback: the list again, in revision with ASK
    override fun onReturnResult(returnToPosition: Boolean) {
        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.GONE
        if (!isProcessing) {
            isProcessing = true
            // Restarts the whole list as a revision pass with ASK; setting remainingCount back to
            // the full size puts the bar at 0, while correctCount and errorsCount keep counting
            // from the first pass.
            learningPhase = "revision"
            askMode = true
            currentExpressionIndex = 0
            remainingCount = lessonExpressions.size
            errorStreak = 0
            wrongExpressions.clear()
            updateProgressBar()
            showQuestion(lessonExpressions[currentExpressionIndex])
            isProcessing = false
        }
    }

    // ask fragment: "I know" is checked with the written exercise, "I don't know" is a miss
    override fun onAnswered(answeredWell: Boolean) {
        if (answeredWell) {
            showQuestion(currentExpression(), false)
        } else {
            inputState = "answer_displayed"
            lastAnswerWrong = true
            onWrongAnswer()
            // In hard mode the miss that empties the last heart ends here with the fail popup
            // instead of advancing.
            if (outOfLives) {
                showFailPopup()
            } else {
                moveToNext()
            }
        }
    }

    // dictation and audio words (their first argument is the error flag)
    override fun onResult(error: Boolean, answer: String) = onAnswerChecked(error, answer)

    // typed translation, word tiles and missing word
    override fun onResult2(isWrong: Boolean, userAnswerString: String) = onAnswerChecked(isWrong, userAnswerString)

    override fun onAnswerChecked(isError: Boolean, chosenAnswer: String) {
        if (!isProcessing) {
            isProcessing = true
            // The RESPONSE feedback screen comes next and is built from lastAnswerWrong and
            // lastUserResponse, so both are set before moveToNext.
            inputState = "user_input"
            if (isError) {
                onWrongAnswer()
            } else {
                onCorrectAnswer()
            }
            lastAnswerWrong = isError
            lastUserResponse = chosenAnswer
            moveToNext()
            isProcessing = false
        }
    }

    // the speech score is 200 for the exact sentence and 100 for all its words in any order
    override fun onAnswer(score: Int, result: String, skipRecognition: Boolean) {
        hidePopup()
        // Anything under 100 is a miss: 150 passes, 99 fails.
        onAnswerChecked(score < 100, result)
    }

    override fun onSkip() = onSkipRequested()

    // a skipped exercise counts as done, without feedback
    override fun onSkipRequested() {
        if (!isProcessing) {
            isProcessing = true
            hidePopup()
            // A skip removes the expression from the bar's count but adds to neither correctCount
            // nor errorsCount, and no feedback screen follows.
            remainingCount--
            inputState = "answer_displayed"
            moveToNext()
            isProcessing = false
        }
    }

    // the keyboard cell of the word tiles: the same expression, typed
    override fun onClearRequested() {
        // Replaces the tile exercise with the typed translation of the same expression, scoring
        // nothing.
        showExercise(ExerciseType.TRANSLATE, currentExpression())
    }

    override fun onResponseAction(isError: Boolean, isReturningToDifferentActivity: Boolean) {
        if (!isProcessing) {
            isProcessing = true
            // The fail popup waits until the feedback for the heart-emptying answer has been
            // acknowledged.
            if (outOfLives) {
                showFailPopup()
            } else {
                inputState = "answer_displayed"
                moveToNext()
            }
            isProcessing = false
        }
    }

    fun onSpeechError() {
        hidePopup()
    }

    fun showRecordingPopup(expression: Expression, onStop: () -> Unit) {
        // Inflated with the popup container as parent for layout params but not attached;
        // showPopup attaches it.
        val recordingLayout = layoutInflater.inflate(R.layout.popup_recording, popupContainer(), false)
        recordingLayout.findViewById<TextView>(R.id.ui_tv_recording_text).text =
            LanguageHelper.stripParentheses(expression.sourceExpression)
        recordingLayout.findViewById<Button>(R.id.ui_bt_recording_stop).setOnClickListener { v ->
            v.startAnimation(blinkAnimation)
            onStop()
            hidePopup()
        }
        showPopup(recordingLayout)
    }

    // whole-level review end: next part, or back to the revision screen
    override fun onContinue() {
        // finishLesson advanced reviewedCount, so parts remain while it is below the full review
        // size.
        if (reviewedCount < reviewExpressions.size) {
            lessonExpressions = nextReviewPart()
            buildLessonWords()
            // Counters, replay lists and the bar restart for each part; reviewedCount is left as
            // it is.
            resetLessonState()
            beginLesson()
        } else {
            openScreen("revision")
        }
    }

    // The review end's "stop" has the name of Activity.onStop: only the click, made while the
    // activity is resumed, leaves; a lifecycle stop goes to the activity.
    override fun onStop() {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) openScreen("revision") else super.onStop()
    }

    override fun onLessonFinished() = openScreen("main")

    override fun onRepeatLesson() {
        // Relaunches with the same extras plus one view, so the repeat runs in "review" lessonMode
        // and skips the learning phase.
        intent.putExtra("unitViewsNb", unitViewsNb + 1)
        startActivity(intent)
        finish()
    }

    override fun openScreen(screen: String) {
        pendingScreen = screen
        // A pending badge is shown first and cleared; onContinue(overlay) then calls openScreen
        // again with pendingScreen, which now navigates.
        if (newBadgeIndex > 0) {
            showFullScreen(EndBadgeFragment.newInstance(newBadgeIndex))
            newBadgeIndex = 0
        } else {
            // Only "revision" is a distinct target; any other value, including "main", opens the
            // main screen.
            goTo(if (screen == "revision") Activity_Revision::class.java else Activity_Main_Minimal::class.java)
        }
    }

    override fun onContinue(overlay: Boolean) = openScreen(pendingScreen)

    override fun onCertifContinue() = ActivityNavigator(this).openCertification(certifIndex)

    // - - - - - - - - - - - - - - - - - - UI  SECTION - - - - - - - - - - - - - - -

    private fun showExercise(type: ExerciseType, expression: Expression, showWrongFeedback: Boolean = false, previousResponse: String = "") {
        getAppSettings(this).setPurchaseInfo(expression)
        (findCachedViewById(ViewIds.ui_cl_lesson_header) as ConstraintLayout).visibility = View.VISIBLE

        var theType = type
        // deactivate audio for higher langs
        if ((oCurLanguageSystem.isAdvanced || oCurLanguageSystem.isProfessional) && theType == ExerciseType.AUDIO) {
            // The swap happens before both the fragment choice and lastAnswerMode, so the
            // substitute is recorded as a click answer.
            theType = ExerciseType.AUDIO_WORDS
        }
        // hard mode exercises are timed
        val fragment: Fragment = when (theType) {
            ExerciseType.REMEMBER -> RememberFragment.newInstance()
            ExerciseType.REMARK -> RemarkFragment.newInstance(false)
            ExerciseType.TRANSLATE_WORDS -> TranslateWordsFragment.newInstance(isHardMode, learningPhase, lessonWordsString, expressionMode, lessonType)
            ExerciseType.WORDS_INPUT -> TranslateWordsInputFragment.createInstance(isHardMode, learningPhase, lessonWordsString, expressionMode, currentExpressionIndex)
            ExerciseType.TRANSLATE -> TranslateFragment.newInstance(isHardMode, learningPhase, lessonType)
            ExerciseType.ASK -> AskFragment.newInstance(isHardMode, false)
            ExerciseType.AUDIO -> AudioPracticeFragment.newInstance(isHardMode)
            ExerciseType.AUDIO_WORDS -> AudioWordsFragment.newInstance(isHardMode)
            ExerciseType.AUDIO_CHOICES -> AudioWordsFragment2.newInstance(isHardMode, learningPhase, lessonWordsString, expressionMode)
            ExerciseType.RECO -> RecognitionFragment.createInstance(isHardMode)
            // RESPONSE receives lastAnswerMode before it is updated below, that is the mode of the
            // exercise just answered.
            ExerciseType.RESPONSE -> ResponseFragment.newInstance(showWrongFeedback, previousResponse, questionMode,
                lastAnswerMode, lessonType, expressionMode, expression.remark.isNotEmpty())
        }
        // Assigned after the fragment is built; RESPONSE keeps the value, so a feedback screen
        // still reports how the answer was given.
        lastAnswerMode = when (theType) {
            ExerciseType.TRANSLATE, ExerciseType.AUDIO -> "written_all"
            ExerciseType.WORDS_INPUT -> "written_missing"
            ExerciseType.RECO -> "oral"
            ExerciseType.RESPONSE -> lastAnswerMode
            else -> "click"
        }
        val tr = supportFragmentManager.beginTransaction()
        // REMEMBER screens switch in without the fade.
        if (theType != ExerciseType.REMEMBER) tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
        // replace drops whatever exercise was in the lower container, so one exercise is shown at
        // a time.
        tr.replace(R.id.container_lower_fragments, fragment)
        tr.commit()
    }

    // the question of the lesson's mode; ask=false gives the check that follows "I know"
    private fun showQuestion(expression: Expression, ask: Boolean = askMode) {
        // The order settles conflicts: mid_recap_oral has askMode on yet still gets RECO, and an
        // audio question overrides both, so ASK only reaches click and written lessons.
        showExercise(when {
            lessonType == "unit_audio_choices" -> ExerciseType.AUDIO_CHOICES
            questionMode == "audio" -> ExerciseType.AUDIO
            answerMode == "oral" -> ExerciseType.RECO
            ask -> ExerciseType.ASK
            answerMode == "written_missing" -> ExerciseType.WORDS_INPUT
            answerMode == "written_all" -> ExerciseType.TRANSLATE
            else -> ExerciseType.TRANSLATE_WORDS
        }, expression)
    }

    /**
     * During a replay the current expression is the replay entry, not the main-list position.
     */
    private fun currentExpression() =
        if (expressionMode == "wrong") errorStreakExpressions[currentErrorExpressionIndex] else lessonExpressions[currentExpressionIndex]

    private fun showFullScreen(fragment: Fragment) {
        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.VISIBLE
        // The full-screen container sits over the exercise; beginLesson and onReturnResult hide it
        // again.
        val tr = supportFragmentManager.beginTransaction()
        tr.setCustomAnimations(R.anim.fade_in_learning, R.anim.fade_out_learning)
        tr.replace(R.id.container_full_fragments, fragment)
        tr.commit()
    }

    private fun popupContainer() = findCachedViewById(ViewIds.ui_popup_container) as FrameLayout

    private fun showPopup(popupView: View) {
        // Clearing first keeps at most one popup in the container.
        popupContainer().removeAllViews()
        popupContainer().addView(popupView)
        popupContainer().visibility = View.VISIBLE
    }

    private fun hidePopup() {
        popupContainer().removeAllViews()
        popupContainer().visibility = View.GONE
    }

    private fun setupViews() {
        hidePopup()
        (findCachedViewById(ViewIds.ui_iv_abort) as ImageView).setOnClickListener { onAbortClicked(it) }
    }

    private fun onAbortClicked(view: View) {
        view.startAnimation(blinkAnimation)
        hideKeyboard()
        DialogPopups(this, popupContainer()).showYesNoPopup(
            getString(R.string.pop_lesson_abort_text),
            getString(R.string.pop_lesson_abort_title).uppercase(Locale.getDefault())
        ) { onLeaveConfirmed() }
    }

    // user confirmed leaving the lesson: nothing is saved
    private fun onLeaveConfirmed() {
        // Logged before leaving, so time_spent and errors_nb describe the abandoned attempt.
        logUnitEvent("abort_unit")
        hidePopup()
        goTo(Activity_Main_Minimal::class.java)
    }

    // SHOW A FAIL POPUP WHEN THAT MUST HAPPEN! (also the level test's success)
    private fun showFailPopup(title: String = getString(R.string.certif_fail_title).format(errorsCount), sound: String = "test_wrong_answer") {
        // The default title formats errorsCount into the certification-fail string; the level test
        // passes its own title and sound instead.
        val failLayout = layoutInflater.inflate(R.layout.popup_fail, popupContainer(), false)
        failLayout.findViewById<TextView>(ViewIds.ui_tv_fail_title).text = title
        failLayout.findViewById<Button>(ViewIds.ui_bt_fail_back).setOnClickListener { v ->
            v.startAnimation(blinkAnimation)
            // Certification lessons return to their certification screen; every other lesson goes
            // to the main screen.
            if (lessonType.startsWith("certif")) onCertifContinue() else goTo(Activity_Main_Minimal::class.java)
        }
        hideKeyboard()
        showPopup(failLayout)
        playSound(sound)
    }

    // - - - - - - - - - - - - - - - - - LESSON LOGIC SECTION - - - - - - - - - - - - - -

    private fun loadLessonExpressions() {
        val factory = LessonFactory(this)
        val source = oCurLanguageSystem.sourceLanguage
        val course = oCurLanguageSystem.courseName
        val levelName = LanguageHelper.getLevelFromCode(course)
        val unitsPerLevel = LanguageHelper.getLevelBonus(levelName)
        // Branch order matters: the lessonType checks run first, so the beginner recap rule and
        // the default query apply only to other unit types such as unit_written.
        lessonExpressions = when {
            lessonType.startsWith("mid_recap") || lessonType.startsWith("end_recap") ->
                factory.buildTypedLesson(levelIndex, source, course, difficulty, lessonType)
            lessonType.startsWith("certif") -> factory.buildUnitSetLesson(certifIndex, certifPartIndex, lessonType)
            lessonType == "level_test" ->
                ArrayList(factory.buildLevelLesson(levelIndex, unitsPerLevel, oCurLanguageSystem, levelName, 2, 2).take(12))
            lessonType.startsWith("all_lessons_review") -> {
                // The full review list is kept aside and the lesson starts with its first part;
                // reviewedCount is still 0 here.
                reviewExpressions = factory.buildUnitLesson(levelIndex, oCurLanguageSystem)
                nextReviewPart()
            }
            // the audio lessons of a level's half (1) and end (2), on the units done so far
            lessonType == "unit_audio_choices" -> {
                // Example with 10 units per level: level 2 starts at unit 11; unit 15 gives (15 -
                // 11 + 1) * 2 = 10, not above 10, so part 1; unit 16 gives 12, so part 2.
                val firstUnit = (levelIndex - 1) * unitsPerLevel + 1
                factory.buildRangeLesson(if ((unitIndex - firstUnit + 1) * 2 <= unitsPerLevel) 1 else 2, firstUnit, unitIndex, source, course)
            }
            // beginner units 3, 6, 9... have no expressions of their own: they recap the two before
            unitIndex % 3 == 0 && levelName == "beginner" -> factory.buildRecapSample(unitIndex, source, course)
            else -> factory.queryMinWordExpressions(unitIndex, source, course)
        }
        DebugLog.log(this, "FOLLOW - lesson $lessonType unit $unitIndex level $levelIndex - size ${lessonExpressions.size}")
    }

    // the whole-level review goes by parts of 10
    private fun nextReviewPart() =
        ArrayList(reviewExpressions.subList(reviewedCount, minOf(reviewedCount + 10, reviewExpressions.size)))

    private fun beginLesson() {
        // mode is learning only if it's a first time written unit
        learningPhase = if (lessonType == "unit_written" && lessonMode == "first_time") "learning" else "revision"
        if (learningPhase == "learning") {
            showExercise(ExerciseType.REMEMBER, lessonExpressions[0])
        } else {
            showQuestion(lessonExpressions[0])
        }
        (findCachedViewById(ViewIds.ui_fl_full_screen) as FrameLayout).visibility = View.GONE
        // The start time feeds time_spent in logUnitEvent and restarts with every review part.
        lessonStartTime = System.currentTimeMillis()
    }

    // - - - - - - - - - - - - - - - - - ENGINE SECTION - - - - - - - - - - - - - -

    private fun moveToNext() {
        // Refers to the main list even during a replay, since currentExpressionIndex does not move
        // then.
        isLastExpression = currentExpressionIndex >= (lessonExpressions.size - 1)
        currentGroupId = lessonExpressions[currentExpressionIndex].groupID
        // Short-circuit order matters: at the last expression the next element is never read.
        // Outside learning every step counts as a group end.
        isNewGroup = (isLastExpression || (learningPhase != "learning") || (lessonExpressions[currentExpressionIndex + 1].groupID != currentGroupId))
        // hard mode does not replay misses mid-lesson; otherwise two misses start a replay
        maxStreak = if (isHardMode) 99 else 2

        when (inputState) {
            // REMEMBER screens step through one group, then its quiz starts at savedIndex
            "user_learning", "remark_displayed" -> if (!isNewGroup) {
                currentExpressionIndex++
                showExercise(ExerciseType.REMEMBER, lessonExpressions[currentExpressionIndex])
            } else {
                // Group fully shown: the quiz goes back to its first expression, so a group at
                // indices 4 to 6 is quizzed from 4 after the REMEMBER screen of 6.
                currentExpressionIndex = savedIndex
                showQuestion(lessonExpressions[currentExpressionIndex])
            }
            "user_input" -> showExercise(ExerciseType.RESPONSE, currentExpression(), lastAnswerWrong, lastUserResponse)
            "answer_displayed" -> if (expressionMode == "normal") advanceAfterAnswer() else advanceErrorExpression()
        }
        // Runs after every step, so counter changes made by the handler animate from the previous
        // position.
        updateProgressBar()
    }

    // if an error streak is available, we show it & update the expression mode var
    private fun startErrorStreak() {
        errorStreakExpressions.clear()
        // The replay list takes the collected misses and the collection starts empty, so misses
        // made during the replay feed the next one.
        errorStreakExpressions.addAll(wrongExpressions)
        wrongExpressions.clear()
        currentErrorExpressionIndex = 0
        // errorStreak restarts so only misses within this replay count toward another.
        errorStreak = 0
        expressionMode = "wrong"
        showQuestion(errorStreakExpressions[0])
    }

    private fun advanceErrorExpression() {
        // Steps through the replay; at its end another replay starts if misses were made in it and
        // either the main list is done or they reached maxStreak, otherwise the main list resumes.
        if (currentErrorExpressionIndex < errorStreakExpressions.size - 1) {
            currentErrorExpressionIndex++
            showQuestion(errorStreakExpressions[currentErrorExpressionIndex])
        } else if (errorStreak > 0 && (isLastExpression || errorStreak >= maxStreak)) {
            startErrorStreak()
        } else {
            advanceExpression()
        }
    }

    private fun advanceExpression() {
        // Leaves replay mode before moving on, so currentExpression reads the main list again.
        expressionMode = "normal"
        if (isLastExpression) {
            // First-time learning of units above 3 goes to the middle screen and a second ASK pass
            // instead of finishing.
            if (learningPhase == "learning" && unitIndex > 3) showMiddle() else finishLesson()
        } else {
            currentExpressionIndex++
            if (learningPhase == "learning") {
                // In learning, moving past a group lands on the next group's first expression, so
                // it becomes savedIndex.
                savedIndex = currentExpressionIndex
                showExercise(ExerciseType.REMEMBER, lessonExpressions[savedIndex])
            } else {
                showQuestion(lessonExpressions[currentExpressionIndex])
            }
        }
    }

    // next step once the answer has been displayed
    private fun advanceAfterAnswer() {
        if (learningPhase == "learning") {
            if (!isNewGroup) {
                currentExpressionIndex++
                showQuestion(lessonExpressions[currentExpressionIndex])
            } else if (isLastExpression) {
                // End of the list: pending misses are replayed before the middle screen or the
                // finish.
                if (errorStreak > 0) startErrorStreak() else if (unitIndex > 3) showMiddle() else finishLesson()
            } else if (errorStreak >= maxStreak) {
                // At a group end with maxStreak misses, the replay comes before the next group's
                // REMEMBER screens.
                startErrorStreak()
            } else {
                currentExpressionIndex++
                savedIndex = currentExpressionIndex
                showExercise(ExerciseType.REMEMBER, lessonExpressions[savedIndex])
            }
        } else if (isLastExpression) {
            // In hard mode leftover misses are not replayed at the end
            if (errorStreak > 0 && !isHardMode) startErrorStreak() else finishLesson()
        } else if (errorStreak >= maxStreak) {
            // Revision: a replay starts as soon as misses reach maxStreak, 2 outside hard mode.
            startErrorStreak()
        } else {
            currentExpressionIndex++
            showQuestion(lessonExpressions[currentExpressionIndex])
        }
    }

    private fun showMiddle() {
        showFullScreen(ReturnRemarkFragment.newInstance(2))
        playSound("success_mid")
    }

    fun finishLesson() {
        getAppSettings(this).setUserRecord(oCurrentUser)
        logUnitEvent("finish_unit")
        // The end screen depends on the lesson kind; only the last branch computes kms and badges.
        if (lessonType.startsWith("certif")) {
            showFullScreen(CertifEndFragment.newInstance(certifIndex, lessonType, certifPartIndex))
        } else if (lessonType.startsWith("all_lessons_review")) {
            reviewedCount += lessonExpressions.size
            // Percentage of the review done: with 23 expressions, parts of 10, 10 and 3 give 43,
            // 86 and 100.
            showFullScreen(EndLessonFragment.newInstance(unitIndex, levelIndex, lessonType, reviewedCount * 100 / reviewExpressions.size))
        } else if (lessonType == "level_test") {
            // passed: the tested level is skipped
            if (oCurrentUser.curLevelIndex <= levelIndex) {
                // Only moves the user forward: at level 2, passing the test of level 2 gives 3,
                // while a user at level 4 stays at 4.
                oCurrentUser.curLevelIndex = levelIndex + 1
                UserRepository(this).updateUser(oCurrentUser)
                getAppSettings(this).clearCaches()
            }
            showFailPopup(getString(R.string.lessonhost_test_passed).format(levelIndex + 1), "success_unit")
        } else {
            // one km per right answer; a badge whose kms are reached is shown after the end screen
            val kmsWon = correctCount
            val badgeRepository = BadgeRepository(this)
            val badgeLimit = badgeRepository.getBadgeLimit(oCurrentUser.doneKms)
            // Compares the kms after this lesson with the next badge's threshold; 95 done plus 8
            // won against a threshold of 100 flags the next badge.
            if (badgeLimit < 64 && oCurrentUser.doneKms + kmsWon >= badgeRepository.getBadge(badgeLimit + 1).kms) {
                newBadgeIndex = badgeLimit + 1
            }
            // Integer percentage: 8 right and 2 wrong gives 80, and maxOf keeps a lesson with no
            // answers at 0 instead of dividing by zero. Counts include replays and, after a middle
            // screen, both passes.
            val rightAnswerRatio = 100 * correctCount / maxOf(1, correctCount + errorsCount)
            showFullScreen(EndLessonFragment2.newInstance(unitIndex, levelIndex, lessonType, 0, questionMode, unitViewsNb, kmsWon, rightAnswerRatio))
        }
    }

    // - - - - - - - - - - - - - - - TOOL SECTION - - - - - - - - - - - -

    private fun onCorrectAnswer() {
        correctCount++
        remainingCount--
    }

    private fun onWrongAnswer() {
        errorStreak++
        errorsCount++
        if (isHardMode) {
            // a wrong answer also counts as done for the progress bar and empties a heart
            remainingCount--
            updateHearts()
            // Becomes true exactly on the error that equals maxErrors: with 3 allowed, the third
            // miss empties the last heart.
            outOfLives = errorsCount == maxErrors
        }
        // Read before any index change, so the miss recorded is the expression just answered,
        // taken from the replay list during a replay.
        wrongExpressions.add(currentExpression())
    }

    private fun updateProgressBar() {
        // With 10 expressions and 7 remaining: 1000 - 700 = 300, so 30 percent of the bar.
        progress = (1000f - (remainingCount.toFloat() / totalCount.toFloat()) * 1000)
        val progressAnimation = ProgressAnimation(findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar, previousProgress, progress, "lesson")
        progressAnimation.duration = 1000 // 1 second
        (findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar).startAnimation(progressAnimation)
        previousProgress = progress
    }

    private fun initHeartViews() {
        // Hard mode applies from certification part 2 on or at difficulty 3
        isHardMode = (certifPartIndex >= 2) || (difficulty == 3)
        maxErrors = LanguageHelper.getCertificateUnits(lessonType, difficulty)
        // Only the last maxErrors of the five hearts are used
        heartStartIndex = 5 - maxErrors
        // Filled here because resetLessonState, which runs next, sets each heart's visibility.
        heartViews = arrayListOf(
            findCachedViewById(ViewIds.ui_iv_life_1) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_2) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_3) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_4) as ImageView,
            findCachedViewById(ViewIds.ui_iv_life_5) as ImageView
        )
    }

    // Hearts are emptied from heartStartIndex onward, one per error
    private fun updateHearts() {
        // Redraws every emptied heart each time: with start 2 and 2 errors, views 2 and 3 change,
        // and the bound stays within the five views when errors exceed the hearts.
        for (heartIndex in heartStartIndex until minOf(heartStartIndex + errorsCount, heartViews.size)) {
            heartViews[heartIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.heart))
        }
    }

    private fun resetLessonState() {
        // Total equals the starting count, so the bar begins at 0 and reaches 1000 when every
        // expression is done.
        remainingCount = lessonExpressions.size
        totalCount = remainingCount
        val progbar = findCachedViewById(ViewIds.ui_pb_lesson) as ProgressBar
        progbar.max = 1000
        progbar.progress = 0
        currentExpressionIndex = 0
        currentErrorExpressionIndex = 0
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
        outOfLives = false
        // Only hard mode shows hearts, all full
        for ((heartIndex, heartView) in heartViews.withIndex()) {
            heartView.visibility = if (isHardMode && heartIndex >= heartStartIndex) View.VISIBLE else View.GONE
            heartView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.heart_pink))
        }
    }

    private fun updateAskMode() {
        // In review only written units use ASK. On a first pass all recaps use it, and so do
        // certifications in parts below 3.
        askMode = if (lessonMode == "review") {
            lessonType == "unit_written"
        } else {
            lessonType.contains("recap") || (lessonType.contains("certif") && certifPartIndex < 3)
        }
    }

    private fun setAnswerAndQuestionModes() {
        // Written is set first; the audio branch overrides it inside the when, so every other type
        // keeps written.
        questionMode = "written"
        answerMode = when (lessonType) {
            "unit_audio", "mid_recap_audio", "end_recap_audio", "certif_audio", "all_lessons_review_audio", "unit_audio_choices" -> {
                questionMode = "audio"
                "click"
            }
            "unit_oral", "mid_recap_oral", "end_recap_oral", "certif_oral", "all_lessons_review_oral" -> "oral"
            "mini_recap_written" -> "written_all"
            "level_test" -> "written_missing"
            else -> "click"
        }
    }

    // the lesson's target words without "!" and "?", each once, for the word tiles
    private fun buildLessonWords() {
        val words = LinkedHashSet<String>()
        for (expression in lessonExpressions) {
            // "Where is it?" and "It is!" give "Where is it It": punctuation removed, duplicates
            // dropped in first-seen order, case kept.
            words.addAll(expression.targetExpression.replace("!", "").replace("?", "").trim().split(" ").filter { it.isNotEmpty() })
        }
        lessonWordsString = words.joinToString(" ")
    }

    private fun playSound(name: String) {
        // Stops any sound still playing so only one player exists at a time.
        releaseMediaPlayer()
        val resource = LanguageHelper.findAudioResource(this, name)
        if (resource != null) {
            // Playback failures are ignored, and the lesson goes on without sound.
            try {
                // create can return null on failure, which the safe call on start absorbs.
                mediaPlayer = MediaPlayer.create(this, resource)
                mediaPlayer?.start()
            } catch (_: Exception) {
            }
        }
    }

    private fun logUnitEvent(name: String) {
        try {
            val params = Bundle().apply {
                putString("cur_lang", oCurLanguageSystem.courseName)
                putInt("cur_level_index", levelIndex)
                putInt("unit_index", unitIndex)
                putInt("errors_nb", errorsCount)
                putLong("time_spent", (System.currentTimeMillis() - lessonStartTime) / 1000)
                putString("unit_mode", lessonType)
            }
            // Exceptions here are swallowed; the lesson continues either way.
            AnalyticsLogger(this.applicationContext).logEvent(name, params)
        } catch (_: Exception) {
        }
    }

    private fun goTo(activityClass: Class<*>) {
        startActivity(Intent(this, activityClass))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // finish removes this screen from the back stack, so Back from the target does not return
        // to the lesson.
        finish()
    }

    private fun hideKeyboard() {
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    // stops and releases mediaplayer
    fun releaseMediaPlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        releaseMediaPlayer()
        super.onDestroy()
    }

    // LIFE CYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson)

        val settings = getAppSettings(this)
        // Without a valid session the screen redirects at once; returning skips all setup, leaving
        // the lateinit fields unset.
        if (!settings.isValidSession()) {
            goTo(SplashActivity::class.java)
            return
        }

        levelIndex = intent.getIntExtra("levelIndex", 1)
        unitIndex = intent.getIntExtra("unitIndex", -1)
        lessonType = intent.getStringExtra("lessonType") ?: ""
        // the level test comes without a difficulty: it is played in hard mode, with hearts
        difficulty = intent.getIntExtra("difficulty", if (lessonType == "level_test") 3 else 1)
        unitViewsNb = intent.getIntExtra("unitViewsNb", 0)
        certifIndex = intent.getIntExtra("certifIndex", 1)
        certifPartIndex = intent.getIntExtra("certifPartIndex", 1)
        // A repeat or review launch carries unitViewsNb above 0, which rules out the learning
        // phase.
        lessonMode = if (unitViewsNb > 0) "review" else "first_time"
        setAnswerAndQuestionModes()

        oCurrentUser = settings.getOrCreateUserRecord()
        oCurLanguageSystem = settings.resolveOffer()
        updateAskMode()
        loadLessonExpressions()
        // Word tiles are built from the loaded list, so this follows loadLessonExpressions.
        buildLessonWords()

        // if no expressions are loaded - log + get back to home activity
        if (lessonExpressions.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("Exception Details. - levelIndex: $levelIndex - unitIndex: $unitIndex " +
                "- lessonType: $lessonType - revisionDifficulty: $difficulty - certifIndex: $certifIndex - certifPartIndex: $certifPartIndex")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Lesson expressions have a size of 0 in LessonActivity"))
            // Leaves before any view setup, since beginLesson would index an empty list.
            ActivityNavigator(this).openHomeScreen()
            return
        }

        // Loaded before any button is clicked; the abort, stop and fail buttons animate with it.
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        // Fixes hard mode before resetLessonState shows hearts and before beginLesson passes the
        // flag to the first exercise.
        initHeartViews()
        setupViews()
        resetLessonState()
        beginLesson()
    }

    /**
     * Only found views are cached, so a missing id is looked up again on each call.
     */
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
