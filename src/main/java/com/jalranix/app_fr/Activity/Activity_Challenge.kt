/*
 * Lists the units of the user's current level and starts a written unit lesson for the tapped
 * cell. onCreate reads language and profile from settings and loads the level's unit stats and
 * expressions. It then builds the adapter from them, so loadLevelData must run before
 * setupLevelList or the lateinit fields would be read unset. A cell click turns the adapter
 * position into a unit index, and launchLesson sends level, unit, difficulty and view count to
 * Activity_Lesson before closing this screen. The challenge-started flag is set once the list is
 * built.
 */
package com.jalranix.app_fr.Activity

import app.adapters.ChallengeAdapter
import android.content.Intent
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import app.billing.ViewIds
import com.jalranix.app_fr.R
import app.model.Expression
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.UserUnitRepository
import app.progress.getSettings

class Activity_Challenge : BaseActivity() {

	private lateinit var languageSystem: Language
	private lateinit var userProfile: UserAccount
	private lateinit var adapter: ChallengeAdapter
	private lateinit var userUnits:
			ArrayList<UnitViewStats>
	private var userUnitCount = 0
	private lateinit var levelExpressions:
			ArrayList<Expression>
	private var levelIndex = 1
	private var unitIndex = 1
	/**
	 * Placeholder until onCreate replaces it with the level code derived from the course name.
	 */
	private var languageCode = "beginner"
	private lateinit var blinkAnimation: Animation
	/**
	 * Never reassigned here, so every lesson is launched with difficulty 1.
	 */
	private var difficulty = 1

	private fun launchLesson(lessonType: String) {
		DebugLog.log(
			this,
			"FOLLOW - chosen Lesson type: " + lessonType + " - unitIndex " + unitIndex
		)
		getSettings(this).setLessonPending(false)
		val intent = Intent(this@Activity_Challenge, Activity_Lesson::class.java)
		intent.putExtra("levelIndex", levelIndex)
		intent.putExtra("unitIndex", unitIndex)
		intent.putExtra("lessonType", lessonType)
		intent.putExtra("difficulty", difficulty)
		intent.putExtra("unitViewsNb", 1)
		startActivity(intent)
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		finish()
	}

	private fun initBlinkAnimation() {
		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
	}

	private fun setupLevelList() {
		adapter = ChallengeAdapter(
			this@Activity_Challenge, levelIndex, languageCode,
			languageSystem, levelExpressions, userUnitCount
		)
		val glm = GridLayoutManager(this, 3)
		glm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 3
			}
		})
		val listener: ChallengeAdapter.OnCellClickListener =
			object : ChallengeAdapter.OnCellClickListener {
				override fun onCellClick(position: Int) {
					// Map the clicked cell to the unit index within the current level
					val levelBonus = LanguageHelper.getLevelBonus(languageCode)
					// For beginner courses one unit is skipped after every two cells: on level 1,
					// positions 1, 2, 3, 4, 5 give units 1, 2, 4, 5, 7. Each earlier level adds
					// levelBonus. Position 0 gives (0 - 1) / 2 = 0, since Kotlin integer division
					// truncates toward zero.
					unitIndex = position +
							(if (languageCode == "beginner") (position - 1) / 2 else 0) +
							((levelIndex - 1) * levelBonus)
					launchLesson("unit_written")
				}
			}
		adapter.setOnCellClickListener(listener)
		findViewById<RecyclerView>(ViewIds.challengeList)?.layoutManager = glm
		findViewById<RecyclerView>(ViewIds.challengeList)?.setHasFixedSize(true)
		findViewById<RecyclerView>(ViewIds.challengeList)?.adapter = adapter
	}

	private fun loadLevelData() {
		userUnits = UserUnitRepository(this).getUserUnitsAtLevel(levelIndex)
		// The size of the user's unit list at this level is handed to the adapter together with
		// the level's expressions.
		userUnitCount = userUnits.size
		levelExpressions = LessonFactory(this).buildUnitLesson(levelIndex, languageSystem)
		DebugLog.log(this, "FOLLOW - tbl Level expression size " + levelExpressions.size +
				" - curLevelIndex " + levelIndex)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_revision)
		languageSystem = getSettings(this).languageSystem
		userProfile = getSettings(this).userProfile
		languageCode = languageSystem.courseName.let { LanguageHelper.getLevelFromCode(it) }
		levelIndex = userProfile.curLevelIndex

		loadLevelData()
		initBlinkAnimation()
		setupLevelList()

		// Set only after the list is ready, so the flag is never reached if loading throws first.
		getSettings(this).setChallengeStarted(true)
	}
}
