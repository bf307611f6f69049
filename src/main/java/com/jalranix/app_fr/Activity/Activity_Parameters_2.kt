/*
 * Shows the parameter list from ParamAdapter with the popup container hidden; every item click
 * from the adapter is handled as a back press.
 */
package com.jalranix.app_fr.Activity

import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ParamAdapter
import app.billing.ViewIds
import com.jalranix.app_fr.R
import base.BaseActivity

class Activity_Parameters_2 : BaseActivity() {

    private fun setupList() {
        val paramAdapter = ParamAdapter()
        paramAdapter.setClickListener(object: ParamAdapter.ParamClickListener {
            // Every click the adapter reports is routed to onBackPressed, so the back behaviour
            // this activity inherits decides what happens.
            override fun onClick() {
                onBackPressed()
            }
        })
        findViewById<RecyclerView>(ViewIds.parameterList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.parameterList).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.parameterList).adapter = paramAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parameters_2)
        // The popup container is set to GONE before the list is set up, so it takes no space in
        // the layout.
        hideOverlay()
        setupList()
    }

    private fun hideOverlay() {
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
    }
}
