/*
 * Lets the user pick a sort order and a knowledge level and hands both back to the activity that
 * started it. onCreate seeds the two fields from the launching intent, paints the current choices,
 * then wires the rows and buttons. Tapping a row only overwrites one field and repaints its group,
 * so nothing is returned until Apply puts both fields into the result with RESULT_OK. The close
 * icon returns RESULT_CANCELED with no data. Both highlight methods read the fields and look views
 * up by id, so they need setContentView to have run first.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.jalranix.app_fr.R
import app.progress.getSettings
import app.billing.ViewIds

class Activity_Filters : BaseActivity() {
    /**
     * Expected to be "default" or "alphabetical"; any other string, including this empty start
     * value, leaves both sort rows unhighlighted.
     */
    private var sortOrder = ""
    /**
     * -1 means no level chosen. The rows can only set 0 to 3, so a -1 passed in by the caller is
     * returned unchanged unless a level row is tapped.
     */
    private var sortKnowledgeLevel = -1

    /**
     * Loaded once in setupClickListeners and shared by the Apply button and the close icon.
     */
    private var blinkAnimation: Animation? = null

    /**
     * Starts the splash screen and finishes this activity so it does not stay on the back stack.
     */
    private fun redirectToSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Every listener is attached through findViewById, so this has to run after setContentView.
     */
    private fun setupClickListeners() {
        // Initialize the blink animation
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)

        // Apply and close buttons
        findViewById<Button>(ViewIds.buttonApply).setOnClickListener {
            findViewById<Button>(ViewIds.buttonApply)?.startAnimation(blinkAnimation)
            // Both extras are always sent, so if nothing was tapped the caller gets back exactly
            // the values it passed in.
            val resultIntent = Intent()
            resultIntent.putExtra("sortOrder", sortOrder)
            resultIntent.putExtra("sortKnowledgeLevel", sortKnowledgeLevel)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        findViewById<ImageView>(ViewIds.imageClose).setOnClickListener {
            findViewById<ImageView>(ViewIds.imageClose)?.startAnimation(blinkAnimation)
            // No intent is attached, so on cancel the caller receives no extras at all.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Sort order and knowledge level rows
        findViewById<RelativeLayout>(ViewIds.rowSortAlphabetical).setOnClickListener {
            sortOrder = "alphabetical"
            updateSortHighlights()
        }
        findViewById<RelativeLayout>(ViewIds.rowSortDefault).setOnClickListener {
            sortOrder = "default"
            updateSortHighlights()
        }
        // The four level rows map to 0, 1, 2 and 3 in order. Each tap repaints only the level
        // group and leaves the sort highlights as they are.
        findViewById<RelativeLayout>(ViewIds.rowLevel0).setOnClickListener {
            sortKnowledgeLevel = 0
            updateLevelHighlights()
        }
        findViewById<RelativeLayout>(ViewIds.rowLevel1).setOnClickListener {
            sortKnowledgeLevel = 1
            updateLevelHighlights()
        }
        findViewById<RelativeLayout>(ViewIds.rowLevel2).setOnClickListener {
            sortKnowledgeLevel = 2
            updateLevelHighlights()
        }
        findViewById<RelativeLayout>(ViewIds.rowLevel3).setOnClickListener {
            sortKnowledgeLevel = 3
            updateLevelHighlights()
        }
    }


    /**
     * Repaints both groups from the current field values and is called once in onCreate, after the
     * intent values are read.
     */
    private fun refreshSelections() {
        updateLevelHighlights()
        updateSortHighlights()
    }

    // Highlights the row of the selected knowledge level
    private fun updateLevelHighlights() {
        // Exactly one row gets the highlight colour and the other three are reset to white. For
        // example, switching from level 2 to level 0 clears row 2 in the same pass that paints row
        // 0.
        when (sortKnowledgeLevel) {
            0 -> {
                findViewById<RelativeLayout>(ViewIds.rowLevel0).setBackgroundColor(Color.parseColor("#f1f1f1"))
                findViewById<RelativeLayout>(ViewIds.rowLevel1).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel2).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel3).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            }
            1 -> {
                findViewById<RelativeLayout>(ViewIds.rowLevel0).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel1).setBackgroundColor(Color.parseColor("#f1f1f1"))
                findViewById<RelativeLayout>(ViewIds.rowLevel2).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel3).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            }
            2 -> {
                findViewById<RelativeLayout>(ViewIds.rowLevel0).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel1).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel2).setBackgroundColor(Color.parseColor("#f1f1f1"))
                findViewById<RelativeLayout>(ViewIds.rowLevel3).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            }
            3 -> {
                findViewById<RelativeLayout>(ViewIds.rowLevel0).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel1).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel2).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel3).setBackgroundColor(Color.parseColor("#f1f1f1"))
            }
            else -> {
                // No level selected (or invalid level value)
                findViewById<RelativeLayout>(ViewIds.rowLevel0).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel1).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel2).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
                findViewById<RelativeLayout>(ViewIds.rowLevel3).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            }
        }
    }

    private fun updateSortHighlights() {
        // The comparison is exact, so a caller passing "Alphabetical" with a capital A falls
        // through to the else branch and neither row is highlighted.
        if (sortOrder == "default") {
            findViewById<RelativeLayout>(ViewIds.rowSortAlphabetical).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            findViewById<RelativeLayout>(ViewIds.rowSortDefault).setBackgroundColor(Color.parseColor("#f1f1f1"))
        } else if (sortOrder == "alphabetical") {
            findViewById<RelativeLayout>(ViewIds.rowSortAlphabetical).setBackgroundColor(Color.parseColor("#f1f1f1"))
            findViewById<RelativeLayout>(ViewIds.rowSortDefault).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
        } else {
            findViewById<RelativeLayout>(ViewIds.rowSortAlphabetical).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
            findViewById<RelativeLayout>(ViewIds.rowSortDefault).setBackgroundColor(ContextCompat.getColor(this, R.color.jalranix_whiteBackground))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is checked before setContentView; when the settings report that data is not loaded,
        // the user is sent to the splash screen.
        if(!getSettings(this@Activity_Filters).isDataLoaded())
            redirectToSplash()

        setContentView(R.layout.activity_filters)

        // The caller must supply "sortOrder", because the !! throws if the extra is missing.
        // "sortKnowledgeLevel" falls back to -1 when absent.
        sortOrder = intent.getStringExtra("sortOrder")!!
        sortKnowledgeLevel = intent.getIntExtra("sortKnowledgeLevel", -1)

        // Highlights are painted before the listeners exist, so the screen opens showing the
        // caller's current choices.
        refreshSelections()
        setupClickListeners()
    }
}
