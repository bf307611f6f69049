/*
 * Shows a detail screen for one school, with a header holding its name and a back button, and a
 * vertical list filled by SchoolDetailAdapter. onCreate sends the user to the splash screen when
 * settings say it has not been shown, then sets the name and builds the header and list.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalranix.app_fr.R

import app.adapters.SchoolDetailAdapter
import app.progress.getSettings

import base.BaseActivity

class Activity_School_Detail : BaseActivity() {

    private var schoolName: String = ""
    private lateinit var adapter: SchoolDetailAdapter

    private fun setupHeader() {
        findViewById<TextView>(R.id.school_name_text).text = schoolName
        // The back button blinks the arrow, then runs the same onBackPressed override as the
        // system back key.
        findViewById<Button>(R.id.back_button).setOnClickListener {
            val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageButton>(R.id.back_arrow).startAnimation(blinkAnimation)
            onBackPressed()
        }
    }

    private fun openSplash() {
        startActivity(
            Intent(this,
            SplashActivity::class.java))
        finish()
    }

    private fun setupRecyclerView() {
        adapter = SchoolDetailAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.school_detail_recyclerview)?.apply {
            setLayoutManager(layoutManager)
            setHasFixedSize(true)
            setAdapter(this@Activity_School_Detail.adapter)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide transition is set after super so that it applies to this exit.
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_detail)

        // Vérifier si le splash screen a déjà été affiché
        if (!getSettings(this).isSplashShown) {
            // onCreate keeps running after this call, so the header and list are still built on
            // the finishing screen.
            openSplash()
        }

        // A fixed name, set before setupHeader reads it.
        schoolName = "Maplewood Institute"

        setupHeader()
        setupRecyclerView()
    }
}
