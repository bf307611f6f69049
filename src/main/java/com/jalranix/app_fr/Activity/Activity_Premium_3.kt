/*
 * Shows the subscriber-only premium content list and sends users who are not subscribed back to
 * the splash screen. onCreate checks the subscription flag in settings, then attaches a
 * PremiumAdapter to the recycler view with a vertical linear layout.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PremiumAdapter
import app.billing.ViewIds
import app.progress.getSettings
import base.BaseActivity
import com.jalranix.app_fr.R

class Activity_Premium_3 : BaseActivity() {
    private lateinit var adapter: PremiumAdapter

    private fun openSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_premium_3)

        // openSplash finishes this activity, but onCreate keeps running, so the setup below still
        // executes in this call.
        if (!getSettings(this).isSubscribed()) {
            openSplash()
        }

        initPlaceholder()
        setupRecyclerView()
    }

    private fun initPlaceholder() {

    }

    private fun setupRecyclerView() {
        adapter = PremiumAdapter(this)

        val mLayoutManager = LinearLayoutManager(this)

        // Each lookup uses a safe call, so a layout without this view skips the setup step instead
        // of throwing.
        findViewById<RecyclerView>(ViewIds.premiumRecyclerView)?.layoutManager = mLayoutManager
        findViewById<RecyclerView>(ViewIds.premiumRecyclerView)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.premiumRecyclerView)?.adapter = adapter
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the left-in/right-out transition for the return.
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }
}
