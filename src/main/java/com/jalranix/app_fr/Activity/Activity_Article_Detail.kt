/*
 * Shows a detail list for a selected city or lesson, both read from shared settings in onCreate
 * after the login check. When a lesson is stored, the header shows the uppercased anecdote word.
 * Otherwise it shows the city and country. The back button, the adapter's click callback and
 * system back all end in onBackPressed, which clears both settings fields before the screen
 * finishes.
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
import app.adapters.ArticleDetailAdapter
import base.BaseActivity
import app.billing.ViewIds
import app.model.City
import app.model.Lesson
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.util.Locale

class Activity_Article_Detail : BaseActivity() {

    private var adapter: ArticleDetailAdapter? = null
    private var detailItem: City? = null
    private var translationData: Lesson? = null


    private fun setupHeader() {
        // A stored lesson takes priority: detailItem is ignored for the title whenever
        // translationData is set. If both are null, the template prints "null" in both places.
        if (translationData != null) {
            findViewById<TextView>(ViewIds.tvTitle).text =
                getString(R.string.word_anecdote).uppercase(Locale.getDefault())
        } else {
            findViewById<TextView>(ViewIds.tvTitle).text =
                "${detailItem?.city}, ${detailItem?.country}"
        }

        findViewById<Button>(ViewIds.btnBack).setOnClickListener {
            // The blink runs on the back image, while the click itself is taken by the separate
            // back button.
            val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageButton>(ViewIds.ibBack).startAnimation(anim)
            onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        adapter = ArticleDetailAdapter(this, detailItem, translationData)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)

        // Sending the adapter's click through onBackPressed clears the settings and plays the
        // transition the same way the back button does.
        adapter?.setClickListener(object : ArticleDetailAdapter.ClickListener {
            override fun onClick() {
                onBackPressed()
            }
        })

        findViewById<RecyclerView>(ViewIds.recyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.recyclerView)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)

        // goToSplash does not return early, so onCreate still reads settings and builds the views
        // after it.
        if (!getSettings(this).isLoggedIn) {
            goToSplash()
        }

        detailItem = getSettings(this).city
        translationData = getSettings(this).lesson

        setupHeader()
        setupRecyclerView()
    }

    fun goToSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Every exit through back removes both selections from settings, after the superclass call
        // and before the transition.
        getSettings(this).city = null
        getSettings(this).lesson = null
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }

}
