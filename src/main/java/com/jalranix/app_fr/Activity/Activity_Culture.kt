/*
 * Shows the culture screen for the user's current level. onCreate reads the language system and
 * user from settings, counts the user's units at that level, then setupRecyclerView loads one city
 * article and two anecdote lessons and gives them to CultureAdapter in a grid. A card tap first
 * fills cardTitle, cardSubtitle and cardDetail from the tapped position, then inflates a popup
 * into popupContainer that reads those fields. The close button clears the popup, and a title tap
 * returns to the main screen.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CultureAdapter
import base.BaseActivity
import app.billing.ViewIds
import app.model.City
import app.model.Language
import app.model.Lesson
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.ArticleRepository
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.util.Locale

class Activity_Culture : BaseActivity() {
    private lateinit var oCurUser: UserAccount
    private lateinit var oCurLanguageSystem: Language
    private var curLevelIndex: Int = 1
    private var languageTag: String = ""

    private lateinit var arrayUserUnits: ArrayList<UnitViewStats>
    /**
     * Only this count reaches the adapter; the unit list itself is not read again after onCreate.
     */
    private var unitCount: Int = 0
    private lateinit var mAdapter: CultureAdapter
    private lateinit var articleCity: City
    private lateinit var articleAnecdote1: Lesson
    private lateinit var articleAnecdote2: Lesson

    // popup
    private var cardTitle: String = ""
    private var cardSubtitle: String = ""
    private var cardDetail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_culture)

        oCurLanguageSystem = getSettings(this).getLanguageSystem()
        oCurUser  = getSettings(this).getCurUser()

        // languageTag is derived from the course name and is only passed on to the adapter.
        languageTag = LanguageHelper.getLevelFromCode(oCurLanguageSystem.courseName)
        curLevelIndex = oCurUser.curLevelIndex

        // Get all user units at current level
        val dataAccessUserUnits = UserUnitRepository(this)
        // Must run before setupRecyclerView, which reads curLevelIndex and unitCount.
        arrayUserUnits = dataAccessUserUnits.getUserUnitsAtLevel(curLevelIndex)
        unitCount = arrayUserUnits.size

        getSettings(this).setMainMenuUpdate(true)
        // The screen starts with no popup until a card is tapped.
        hidePopupContainer()
        setupRecyclerView()
    }

    /**
     * All three articles are looked up with the same level, source language and course name, so
     * the adapter always shows content for one level.
     */
    private fun setupRecyclerView() {
        // Load article data for this level
        articleCity = ArticleRepository(this).findCity(
            curLevelIndex,
            oCurLanguageSystem.sourceLanguage,
            oCurLanguageSystem.courseName
        )
        articleAnecdote1 = ArticleRepository(this).findAnecdote(
            curLevelIndex,
            true,
            oCurLanguageSystem.sourceLanguage,
            oCurLanguageSystem.courseName
        )
        articleAnecdote2 = ArticleRepository(this).findAnecdote(
            curLevelIndex,
            false,
            oCurLanguageSystem.sourceLanguage,
            oCurLanguageSystem.courseName
        )
        DebugLog.log(this,"FOLLOW - curLevelIndex " + curLevelIndex)
        mAdapter = CultureAdapter(this, curLevelIndex, languageTag, oCurLanguageSystem, unitCount,
            articleCity,
            articleAnecdote1,
            articleAnecdote2)
        val layoutManager = GridLayoutManager(this, 3) // 3 columns
        // With three columns and every item spanning all three, each row holds one item and the
        // grid lays out as a single vertical list.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 3 // each item spans all 3 columns
            }
        }

        mAdapter.setClickListener(object : CultureAdapter.CultureClickListener {
            override fun onTitleClick() {
                handleBackClick()
            }
            // The fill must happen before showPopup, because showPopup copies whatever the three
            // card fields hold at that moment.
            override fun onCardClick(position: Int) {
                handleItemClick(position)
                handleCardClick()
            }
        })

        // The safe calls skip setup without error if the layout has no view with recyclerCulture.
        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.layoutManager = layoutManager
        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.setHasFixedSize(true)
        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.adapter = mAdapter
    }

    private fun handleBackClick() {
        returnToMain()
    }

    private fun handleCardClick() {
        showPopup()
    }

    private fun handleItemClick(position: Int) {
        fillCardForType(position)
    }

    /**
     * Positions 1, 3 and 5 show city features 1 to 3, positions 2 and 4 show places 1 and 2,
     * position 6 shows the city's own anecdote, and 7 and 8 show the two anecdote lessons. For
     * example, position 3 gives the city name, a space and culture_city_is as the title,
     * feat2Label as the subtitle and feat2Text as the detail. Any other position matches no branch
     * and leaves the previous card's text, or empty strings before the first tap.
     */
    private fun fillCardForType(position: Int) {
        when (position) {
            1 -> {
                cardTitle = articleCity.city + " " + getString(R.string.culture_city_is)
                cardSubtitle = articleCity.feat1Label
                cardDetail = articleCity.feat1Text
            }
            2 -> {
                cardTitle =  getString(R.string.culture_place_label)
                cardSubtitle = articleCity.place1Label
                cardDetail = articleCity.place1Text
            }
            3 -> {
                cardTitle = articleCity.city + " " + getString(R.string.culture_city_is)
                cardSubtitle = articleCity.feat2Label
                cardDetail = articleCity.feat2Text
            }
            4 -> {
                cardTitle = getString(R.string.culture_place_label)
                cardSubtitle = articleCity.place2Label
                cardDetail = articleCity.place2Text
            }
            5 -> {
                cardTitle = articleCity.city + " " + getString(R.string.culture_city_is)
                cardSubtitle = articleCity.feat3Label
                cardDetail = articleCity.feat3Text
            }
            6 -> {
                // capitalize uppercases only the first character, using root locale rules.
                cardTitle = getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cardSubtitle = articleCity.anecdoteLabel
                cardDetail = articleCity.anecdoteText
            }
            7 -> {
                cardTitle = getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cardSubtitle = articleAnecdote1.title
                cardDetail = articleAnecdote1.body
            }
            8 -> {
                cardTitle = getString(R.string.word_anecdote).capitalize(Locale.ROOT)
                cardSubtitle = articleAnecdote2.title
                cardDetail = articleAnecdote2.body
            }
        }
    }

    private fun showPopup() {
        val inflater = layoutInflater
        // Passing the container with attachToRoot false gives the view FrameLayout layout params
        // without attaching it; it is added further down.
        val  popupView = inflater.inflate(R.layout.popup_culture_card, findViewById<FrameLayout>(ViewIds.popupContainer), false)

        val imageCulture: TextView = popupView.findViewById(ViewIds.imageCulture)
        val titleCulture: TextView = popupView.findViewById(ViewIds.titleCulture)
        // Both views are hidden, so the card shows only title, subtitle, detail and the close
        // button.
        imageCulture.visibility = TextView.GONE
        titleCulture.visibility = TextView.GONE
        popupView.findViewById<TextView>(ViewIds.textCardTitle).text = cardTitle
        popupView.findViewById<TextView>(ViewIds.textCardSubtitle).text = cardSubtitle
        popupView.findViewById<TextView>(ViewIds.textCardDetail).text = cardDetail

        val closeButton: Button = popupView.findViewById(ViewIds.buttonClose)
        closeButton.text = getString(R.string.word_close)
        closeButton.setOnClickListener { button -> onPopupCloseClicked(this,button)}
        // Clearing first keeps at most one popup in the container when cards are tapped again.
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(popupView)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = FrameLayout.VISIBLE

        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(anim)
    }

    // extra click animation
    private fun onPopupCloseClicked(activity: Activity_Culture, view: View) {
        // clearPopup runs right after the blink starts and does not wait for the animation to end.
        val blink = AnimationUtils.loadAnimation(activity, R.anim.blink)
        view.startAnimation(blink)
        activity.clearPopup()
    }

    private fun hidePopupContainer() {
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = FrameLayout.GONE
    }

    /**
     * Unlike hidePopupContainer, this also drops the inflated card, so the next showPopup starts
     * from an empty container.
     */
    private fun clearPopup() {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = FrameLayout.GONE
    }

    /**
     * finish removes this screen, so Back from the main screen does not return here.
     */
    private fun returnToMain() {
        val intent: Intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }
}
