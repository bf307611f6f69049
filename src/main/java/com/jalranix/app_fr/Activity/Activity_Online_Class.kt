/*
 * Shows a list of class details with two actions. One replaces this screen with
 * Activity_Main_Minimal; the other opens a booking web page inside a popup container. onCreate
 * sets the layout and wires the adapter, and the companion helpers only forward adapter callbacks
 * to the activity's private methods.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.DetailAdapter
import app.billing.ViewIds
import app.fragments.WebViewFragment
import com.jalranix.app_fr.R
import base.BaseActivity

class Activity_Online_Class : BaseActivity() {

     private fun openMinimalMain() {
        startActivity(Intent(this, Activity_Main_Minimal::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // finish() closes this screen, so going back from the minimal main screen does not return
        // here.
        finish()
    }

     private fun setupAdapter() {
        val adapter = DetailAdapter(this)
        // The primary action leads to the minimal main screen; the secondary action opens the
        // calendar popup.
        adapter.setClickListener(object : DetailAdapter.OnDetailClickListener {
            override fun onPrimaryAction() = navigateToMain(this@Activity_Online_Class)
            override fun onSecondaryAction() = showCalendarPopup(this@Activity_Online_Class)
        })
        // The safe calls skip the setup if the list is missing from the layout.
        findViewById<RecyclerView>(ViewIds.classList)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.classList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.classList)?.adapter = adapter
    }

     private fun showCalendarFragment() {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            // Loads a fixed scheduling page in a WebViewFragment with the key "class", replacing
            // whatever fragment the popup container held.
            replace(R.id.ui_popup_container, WebViewFragment("https://calendly.com/example-school/group-english-class", "class"))
            commit()
        }
        // Making the container visible is what reveals the fragment.
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
    }

    companion object {
        private fun navigateToMain(activity: Activity_Online_Class) {
            activity.openMinimalMain()
        }
        private fun showCalendarPopup(activity: Activity_Online_Class) {
            activity.showCalendarFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_class)

        setupAdapter()

    }
}
