package com.jalranix.app_fr.Activity.Start

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LocalAccountAdapter
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.UserLanguageManager
import app.progress.UserRepository
import app.progress.getSettings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import base.BaseActivity
import java.util.Calendar

class LoginLocalActivity : BaseActivity(), PurchasesUpdatedListener {

    private lateinit var accountsAdapter: LocalAccountAdapter
    private lateinit var localUsers: ArrayList<UserAccount>


    /**
     * Set listeners on buttons
     */
    private fun setupButtons() {

        // back to start
        findViewById<Button>(ViewIds.btn_back).setOnClickListener { v: View ->
            val animation: Animation =
                AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageView>(ViewIds.img_back).startAnimation(animation)

            ActivityNavigator(this).openStart()
        }

        findViewById<ConstraintLayout>(ViewIds.layout_login_other).setOnClickListener { v: View ->
            val animation: Animation =
                AnimationUtils.loadAnimation(this, R.anim.blink)
            // animate buttons
            findViewById<TextView>(ViewIds.txt_login_other).startAnimation(animation)
            findViewById<ImageView>(ViewIds.img_login_other).startAnimation(animation)
            findViewById<ConstraintLayout>(ViewIds.layout_login_other).startAnimation(animation)

            ActivityNavigator(this).openLogin()
        }
    }

    /**
     * Load image
     */
    private fun loadPlaneImage() {
        Glide.with(applicationContext)
            .load(R.drawable.plane)
            .into(findViewById<ImageView>(ViewIds.img_plane))

        // show / hide button
        findViewById<ConstraintLayout>(ViewIds.layout_login_other).visibility =
            if (getSettings(this).language2 == "french") View.VISIBLE else View.INVISIBLE
    }


    /**
     * Set up the recycler view of the user accounts
     */
    private fun setupRecyclerView() {

        // setup adapter
        accountsAdapter = LocalAccountAdapter(localUsers, this)

        // set on click listeners
        accountsAdapter.setOnItemClickListener(object :
            LocalAccountAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The position indexes localUsers, the same list the adapter was built with, so
                // the two must stay in step.
                val acct = localUsers.get(position)

                // switch this user as "current" user
                UserLanguageManager(this@LoginLocalActivity).switchUserLanguage(
                    acct,
                    "local_accounts"
                )

                // test subscription
                checkSubscription(acct)
                // The account is made current by switchUserLanguage before this screen is left.
                ActivityNavigator(this@LoginLocalActivity).openMainMinimal()
            }
        })

        val layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(ViewIds.rv_accounts).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.rv_accounts).setHasFixedSize(false)
        findViewById<RecyclerView>(ViewIds.rv_accounts).adapter = accountsAdapter
    }


    /**
     * Check subscription status
     * - if local lang is french
     * - if subscription name not empty && subscription end date not null
     * - if subscription end date is past now!
     *
     * Then query the subscriptions of the store account:
     * - if none, clear the user record
     * - if some, renew the subscription
     * - if error, do nothing
     */
    private fun checkSubscription(account: UserAccount) {
        // Subscriptions are only re-checked when the app language is french.
        if (getSettings(this).language2 != "french") return

        // The store is only queried when the account has a subscription name and end date and that
        // end date has already passed.
        if (account.subscriptionName != null
            && account.subscriptionName!!.isNotEmpty()
            && account.subscriptionEndDate != null) {

            // Seconds since the epoch, so it can be compared directly with subscriptionEndDate;
            // for example, 1700000000123 ms gives 1700000000.
            val nowInTimestamp =
                (Calendar.getInstance().timeInMillis / 1000).toInt()

            if (nowInTimestamp > account.subscriptionEndDate!!) {

                // query subscription if any
                val billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build()

                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                        // do nothing, no connection for the moment
                    }

                    override fun onBillingSetupFinished(p0: BillingResult) {
                        // If setup fails or the service disconnects, nothing happens and the
                        // stored record stays as it was.
                        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

                            // purchases are fetched asynchronously
                            billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                    .setProductType("subs")
                                    .build()
                            ) { billingResult, purchasesList ->

                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    // async call, all purchases (restore) for this user account
                                    if (purchasesList.size == 0) {
                                        // no more subscription: clear the record
                                        getSettings(this@LoginLocalActivity).clearUserRecord()
                                    } else {
                                        // also need to renew the subscription variable
                                        getSettings(this@LoginLocalActivity).renewSubscription()
                                    }
                                }
                            }// end query purchases
                        }
                    }

                })
            }
        }
    }


    /**
     * Back goes to the start screen
     */
    override fun onBackPressed() {
        ActivityNavigator(this).openStart()
    }


    /**
     * On create
     * - load the user list
     * - if no account available, open the login screen
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val repo = UserRepository(this)
        localUsers = repo.getAllUsers()

        // no local account
        if (localUsers.size == 0) {
            ActivityNavigator(this).openLogin()

        } else {
            setContentView(R.layout.activity_login_local)

            // load image
            loadPlaneImage()

            // set up recycler view
            setupRecyclerView()

            // setup buttons
            setupButtons()
        }
    }

    /**
     * Purchase updates are not handled here
     */
    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
    }
}
