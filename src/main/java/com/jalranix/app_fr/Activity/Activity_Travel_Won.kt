/*
 * Shows the gift screen after a won trip: a title, a TravelLevelAdapter list and a continue button
 * that leads to the main screen. onCreate loads the language, sets up the title and the blink
 * animation, then builds the list.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TravelLevelAdapter
import app.billing.ViewIds
import app.model.Language
import com.jalranix.app_fr.R
import java.util.Locale

class Activity_Travel_Won : AppCompatActivity() {

    private var blinkAnimation: Animation? = null
    private var settingsData: app.model.Language = Language()

    private fun initGiftScreen() {
        findViewById<TextView>(ViewIds.titleText).setText("Ton cadeau".uppercase(Locale.getDefault()))
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        val continueBtn = findViewById<Button>(ViewIds.continueButton)
        continueBtn.setOnClickListener { view ->
            onContinueClicked(view)
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets only the context, so the list does not depend on sign-in or upload
        // state.
        val travelLevelAdapter = TravelLevelAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.recyclerView)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter = travelLevelAdapter
    }

    /**
     * No finish is called, so this screen stays on the back stack under the main screen.
     */
    private fun goToMain() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun onContinueClicked(view: View) {
        // blinkAnimation is loaded in initGiftScreen, which onCreate runs before the button can be
        // clicked.
        findViewById<ImageButton>(ViewIds.continueIcon).startAnimation(blinkAnimation)
        goToMain()
    }

    // ====== onCreate ======

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_won)
        settingsData = app.progress.getSettings(this).loadLanguage()
        initGiftScreen()
        setupRecyclerView()
    }
}
