/*
 * Shows the revision screen for one level. It holds a list of the level's units, level navigation,
 * and two chained popups that pick a difficulty and then a review type before the lesson screen
 * opens. onCreate reads the language system and the user from settings, loads the level's units
 * and expressions, and builds the list adapter, which calls back into this activity on clicks.
 * Level changes reload the data and push it to the same adapter. Each lesson launch passes
 * levelIndex, unitIndex, lesson type and difficulty as intent extras and then closes this screen.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalranix.app_fr.R

import app.adapters.LessonListAdapter
import app.model.Expression
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.UserUnitRepository
import app.progress.getSettings

import base.BaseActivity

import java.util.Locale

class Activity_Revision : BaseActivity() {

    private lateinit var user: UserAccount
    private var unitCount: Int = 0
    /**
     * Starts at 1, but onCreate replaces it with the user's current level; goNextLevel and
     * goPreviousLevel keep it between 1 and the course's lesson count.
     */
    private var levelIndex: Int = 1
    /**
     * Set by a lesson click, or to unitCount by review-all, then read by openLessonOfType.
     */
    private var unitIndex: Int = 1
    private lateinit var languageSystem: Language
    private lateinit var userUnits: ArrayList<UnitViewStats>
    private lateinit var levelExpressions: ArrayList<Expression>
    /**
     * Derived from the course name in onCreate; only the exact value "beginner" changes the unit
     * mapping in onLessonClick.
     */
    private var levelType: String = "beginner"
    private lateinit var clickAnimation: Animation
    private lateinit var adapter: LessonListAdapter
    /**
     * Holds 1, 2 or 3 from the difficulty popup. A plain lesson click does not reset it, so it
     * sends 1 unless a popup button has set another value earlier.
     */
    private var difficulty = 1

    /**
     * Must run before setupRecyclerView and before any adapter update, because the adapter is
     * built from levelExpressions and unitCount, which stay unset until this runs.
     */
    private fun loadLevelData() {
        userUnits = UserUnitRepository(this).getUserUnitsAtLevel(levelIndex)
        unitCount = userUnits.size
        levelExpressions = LessonFactory(this).buildUnitLesson(levelIndex, languageSystem)
        DebugLog.log(this, "FOLLOW - tbl Level expression size ${levelExpressions.size} " +
                "- curLevelIndex $levelIndex")
    }

    private fun openLessonOfType(lessonType: String) {
        DebugLog.log(this, "FOLLOW - chosen Lesson type: $lessonType - unitIndex $unitIndex")
        // Set before the lesson screen is started.
        getSettings(this).startedFromRevision = true
        // The lesson screen gets its position as extras; unitViewsNb is always 1 from here.
        val intent = Intent(this, Activity_Lesson::class.java).apply {
            putExtra("levelIndex", levelIndex)
            putExtra("unitIndex", unitIndex)
            putExtra("lessonType", lessonType)
            putExtra("difficulty", difficulty)
            putExtra("unitViewsNb", 1)
        }
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // finish() removes this screen, so Back from the lesson does not land on it.
        finish()
    }

    private fun openMainActivity() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun loadBlinkAnimation() {
        clickAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
    }

    //Setup the RecyclerView
    private fun setupRecyclerView() {
        // The adapter gets the level type and counts once here; later level changes go through
        // updateData rather than a new adapter.
        adapter = LessonListAdapter(this, levelIndex, levelType, languageSystem, levelExpressions, unitCount)

        // Every position spans all three columns, so the grid shows one cell per row.
        val layoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = 3
            }
        }

        adapter.setClickListener(object : LessonListAdapter.OnCellClickListener {
            override fun onCertifBackClick() {
                openMainActivity()
            }

            override fun onLessonClick(position: Int) {
                val levelBonus = LanguageHelper.getLevelBonus(levelType)
                // Maps a list position to a unit number as the adapter does: for beginners, integer
                // division adds one unit per two positions past the first (at level 1: 1 gives 1, 3
                // gives 3 + 1 = 4, 5 gives 5 + 2 = 7). Each level above 1 adds one levelBonus.
                unitIndex = position + (if (levelType == "beginner") (position - 1) / 2 else 0) + (levelIndex - 1) * levelBonus
                openLessonOfType("unit_written")
            }

            override fun onReviewAllClick() {
                // Review-all uses the level's unit count as unitIndex; for example, 12 units at
                // this level give unitIndex 12.
                unitIndex = unitCount
                showDifficultyPopup()
            }

            override fun onNextLevelClick() {
                goNextLevel()
            }

            override fun onPreviousLevelClick() {
                goPreviousLevel()
            }
        })

        // The ?. skips setup when the view is not found, leaving the adapter unattached.
        findViewById<RecyclerView>(R.id.easy_recyclerview)?.apply {
            setLayoutManager(layoutManager)
            setHasFixedSize(true)
            setAdapter(this@Activity_Revision.adapter)
        }
    }

    /**
     * First of two popups built from one layout. This one sets difficulty and opens the type
     * popup, and its close button clears and hides the popup frame.
     */
    private fun showDifficultyPopup() {
        val popView = layoutInflater.inflate(R.layout.popup_difficulty_4,
            findViewById(R.id.popup_frame_layout), false)

        //Set text for popup
        popView.findViewById<TextView>(R.id.text_block_p1_title_text).text = getString(R.string.pop_difficulty_directive_part1)
        popView.findViewById<TextView>(R.id.text_block_p2_title_text).text = getString(R.string.pop_difficulty_directive_part2)
        popView.findViewById<TextView>(R.id.ubengali_block_title).text = getString(R.string.word_easy)
                .capitalize(Locale.ROOT)
        popView.findViewById<TextView>(R.id.intermediate_block_title).text = getString(
            R.string.word_medium).capitalize(Locale.ROOT)
        popView.findViewById<TextView>(R.id.advanced_block_title).text = getString(
            R.string.word_difficult).capitalize(Locale.ROOT)

        popView.findViewById<ImageView>(R.id.advanced_block_tile_icon).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_shuffle))

        //Easy Button
        popView.findViewById<Button>(R.id.ubengali_block_button).setOnClickListener {
            // Loads a fresh blink animation, whereas the other two buttons reuse clickAnimation.
            val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
            // The block is looked up through the activity, not popView, so it is found only
            // because popView has already been added to the frame.
            findViewById<ConstraintLayout>(R.id.easy_block).startAnimation(blinkAnimation)

            difficulty = 1
            showTypePopup()
        }

        popView.findViewById<Button>(R.id.intermediate_block_button).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.intermediate_block).startAnimation(clickAnimation)
            difficulty = 2
            showTypePopup()
        }

        popView.findViewById<Button>(R.id.advanced_block_button).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.advanced_block).startAnimation(clickAnimation)
            difficulty = 3
            showTypePopup()
        }

        popView.findViewById<Button>(R.id.popup_difficulty_close_button).setOnClickListener {
            findViewById<ImageView>(R.id.popup_close_pic).startAnimation(clickAnimation)
            // Clearing the frame drops every popup added to it, not only this one.
            findViewById<FrameLayout>(R.id.popup_frame_layout).removeAllViews()
            findViewById<FrameLayout>(R.id.popup_frame_layout).visibility = View.GONE

        }

        // The view was inflated with attachToRoot false, so it is added here explicitly, and the
        // frame is then shown with a fade.
        findViewById<FrameLayout>(R.id.popup_frame_layout).addView(popView)
        findViewById<FrameLayout>(R.id.popup_frame_layout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.popup_frame_layout).startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.fade_in_learning))
    }

    private fun goNextLevel() {
        // Upper bound for levelIndex. At levelIndex 5 with maxLevel 5 nothing changes; at 4 it
        // moves to 5 and the list reloads.
        val maxLevel = LanguageHelper.getLessonCount(languageSystem.sourceLanguage,
            languageSystem.courseName)
        if (levelIndex < maxLevel) {
            levelIndex++
            loadLevelData()
            adapter.updateData(levelExpressions, levelIndex, unitCount)
        }
    }

    private fun goPreviousLevel() {
        // The lower bound is 1, so at level 1 the click does nothing.
        if (levelIndex > 1) {
            levelIndex--
            loadLevelData()
            adapter.updateData(levelExpressions, levelIndex, unitCount)
        }
    }

    /**
     * Reuses the difficulty layout, relabelling its three buttons as written, audio and oral
     * review; the difficulty already chosen is sent along with the type.
     */
    private fun showTypePopup() {
        val popView = layoutInflater.inflate(R.layout.popup_difficulty_4,
            findViewById(R.id.popup_frame_layout), false)

        popView.findViewById<TextView>(R.id.text_block_p1_title_text).text = getString(R.string.pop_choose_type_title_p1)
        popView.findViewById<TextView>(R.id.text_block_p2_title_text).text = getString(R.string.pop_choose_type_title_p2)

        popView.findViewById<TextView>(R.id.ubengali_block_title).text = getString(R.string.type_written)
        popView.findViewById<TextView>(R.id.intermediate_block_title).text = getString(R.string.type_audio)

        popView.findViewById<ImageView>(R.id.advanced_block_tile_icon).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.picto_audio_active)
        )
        popView.findViewById<TextView>(R.id.advanced_block_title).text = getString(R.string.word_record)
        popView.findViewById<ImageView>(R.id.advanced_block_microphone).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.picto_recording_black)
        )
        // The microphone image is set but kept invisible; INVISIBLE still reserves its space in
        // the layout.
        popView.findViewById<ImageView>(R.id.advanced_block_microphone).visibility = View.INVISIBLE

        popView.findViewById<Button>(R.id.ubengali_block_button).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.easy_block).startAnimation(clickAnimation)
            openLessonOfType("all_lessons_review")
        }

        popView.findViewById<Button>(R.id.intermediate_block_button).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.intermediate_block).startAnimation(clickAnimation)
            openLessonOfType("all_lessons_review_audio")
        }

        popView.findViewById<Button>(R.id.advanced_block_button).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.advanced_block).startAnimation(clickAnimation)
            openLessonOfType("all_lessons_review_oral")
        }

        popView.findViewById<Button>(R.id.popup_difficulty_close_button).setOnClickListener {
            findViewById<ImageView>(R.id.popup_close_pic).startAnimation(clickAnimation)
            findViewById<FrameLayout>(R.id.popup_frame_layout).removeAllViews()
            findViewById<FrameLayout>(R.id.popup_frame_layout).visibility = View.GONE
        }

        // Added on top of the difficulty popup, which is not removed first, and shown without the
        // fade used there.
        findViewById<FrameLayout>(R.id.popup_frame_layout).addView(popView)
        findViewById<FrameLayout>(R.id.popup_frame_layout).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revision)

        // The language system has to be read first, because both levelType and loadLevelData
        // depend on it.
        languageSystem = getSettings(this).languageSystem
        user = getSettings(this).user
        levelType = LanguageHelper.getLevelFromCode(languageSystem.courseName)
        levelIndex = user.curLevelIndex

        loadLevelData()
        // clickAnimation must exist before any popup button is tapped, since those handlers start
        // it.
        loadBlinkAnimation()
        setupRecyclerView()

        // These flags are written only after the list is set up.
        getSettings(this).isRevisionReady = true
        getSettings(this).isLessonPending = false
    }
}
