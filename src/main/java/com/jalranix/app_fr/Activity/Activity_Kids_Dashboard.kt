/*
 * Lists the units of the current kids' course and launches a lesson when one is picked. onCreate
 * reads the current language from settings and loads that course's units through
 * UserUnitRepository. It then stores their count, which setupRecyclerView hands to LessonAdapter,
 * so the units must be loaded before the adapter is built. A tap on a unit goes to startUnit,
 * which leaves this screen.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LessonAdapter
import base.BaseActivity
import com.jalranix.app_fr.R
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.UserUnitRepository
import app.progress.getSettings
import app.billing.ViewIds

class Activity_Kids_Dashboard : BaseActivity() {
    private var units = ArrayList<UnitViewStats>()
    private var lessonCount = 0

    private lateinit var userData: UserAccount
    private lateinit var oCurLanguageSystem: Language

    /**
     * Clears the lesson flag in settings and starts KidsLessonActivity for the tapped index. Every
     * other extra is fixed (level 1, "unit_written", difficulty 1, zero unit views), so only the
     * unit differs between taps. The dashboard finishes itself after setting the fade transition.
     */
    private fun startUnit(unitIndex: Int) {
        getSettings(this@Activity_Kids_Dashboard).setLessonFlag(false)
        // Init lesson params with unit data
        val intent = Intent(this, KidsLessonActivity::class.java)
        intent.putExtra("levelIndex", 1)
        intent.putExtra("unitIndex", unitIndex)
        intent.putExtra("lessonType", "unit_written")
        intent.putExtra("difficulty", 1)
        intent.putExtra("unitViewsNb", 0)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        this@Activity_Kids_Dashboard.finish()
    }

    private fun setupRecyclerView() {
        // lessonCount is passed as an Int value, so the adapter gets the size as it was when this
        // line ran.
        val courseAdapter = LessonAdapter(this@Activity_Kids_Dashboard, lessonCount)
        courseAdapter.setClickListener(object : LessonAdapter.LessonClickListener {
            override fun onLessonClick(index: Int) {
                startUnit(index)
            }
        })
        findViewById<RecyclerView>(ViewIds.recyclerLessons)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerLessons)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerLessons)?.adapter = courseAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_kids_dashboard)

        oCurLanguageSystem = getSettings(this@Activity_Kids_Dashboard).getCurrentLanguage()
        userData = getSettings(this@Activity_Kids_Dashboard).getUserData()

        val userUnitsRepo = UserUnitRepository(this)
        units = userUnitsRepo.getUserUnits( oCurLanguageSystem.courseName )
        lessonCount = units.size

        findViewById<Button>(ViewIds.buttonBack).setOnClickListener {
            // Goes to language selection through ActivityNavigator; this activity does not finish
            // itself here.
            ActivityNavigator(this@Activity_Kids_Dashboard).openChooseLanguage()
        }

        setupRecyclerView()
    }
}
