/*
 * Shows a description list from ArticleDetailAdapter2 and handles its two callbacks: exit goes
 * back, and offers opens a web page in an overlay. The overlay is a WebViewFragment put into the
 * popup container by a fragment transaction. After that, the popup frame is made visible.
 */
package com.jalranix.app_fr.Activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ArticleDetailAdapter2
import base.BaseActivity
import com.jalranix.app_fr.R
import app.fragments.WebViewFragment
import app.billing.ViewIds

class Activity_Kids_Description : BaseActivity() {

    private fun setupRecyclerView() {
        val adapterItems = ArticleDetailAdapter2(this)
        adapterItems.setClickListener(object : ArticleDetailAdapter2.ArticleClickListener {
            override fun onExitClicked() {
                onBackPressed()
            }

            override fun onOffersClicked() {
                showBookingPopup()
            }
        })
        findViewById<RecyclerView>(ViewIds.recyclerDescription)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerDescription)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerDescription)?.adapter = adapterItems
    }

    private fun showBookingPopup() {
        // replace() swaps out any fragment already in the container, so repeated taps leave a
        // single web view. commit() is asynchronous, so the frame becomes visible before the
        // fragment is attached.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        val webViewFragment = WebViewFragment("https://booking.example/group-english-class", "class")
        transaction.replace(R.id.ui_popup_container, webViewFragment)
        transaction.commit()

        findViewById<FrameLayout>(ViewIds.layoutPopup).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kids_description)
        setupRecyclerView()
    }
}
