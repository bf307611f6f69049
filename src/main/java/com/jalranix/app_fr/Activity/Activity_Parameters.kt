/*
 * Runs a settings screen where the user can log out, link a Google account to a guest profile,
 * restore a subscription through Play Billing, and pull saved progress from Firebase Storage,
 * either by the linked email or by a typed code. onCreate loads the current UserAccount from
 * getSettings and computes sourceAllowed, then builds the views and click listeners. Each listener
 * animates its row and starts one flow. Popups are inflated into the shared ui_popup_container
 * frame, which DialogPopups also uses. Asynchronous results from Firebase, Google Sign-In and
 * billing arrive in callbacks that update curUser, save it through getSettings and switch the icon
 * and progress-bar pair of the row that started the work.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage

import com.jalranix.app_fr.R
import com.jalranix.app_fr.Activity.Start.StartActivity

import app.model.Language
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.AnalyticsLogger
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.FirebaseProgressUploader
import app.progress.LanguageHelper
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings

import base.BaseActivity

import org.json.JSONObject

import java.util.Locale

/**
 * Implements PurchasesUpdatedListener so the activity can be handed to BillingClient.setListener
 * in startBillingRestore. Restored purchases are read through queryPurchasesAsync, not through
 * this listener.
 */
class Activity_Parameters: BaseActivity(), PurchasesUpdatedListener {

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the current toast instead of queueing another toast.
     */
    private var toast: Toast? = null
    /**
     * Loaded in onCreate from getSettings. The sign-in and sync callbacks change it and write it
     * back with setUserRecord.
     */
    private lateinit var curUser:UserAccount
    /**
     * Loaded in setupViews and started by every click listener, so setupViews must run before any
     * button can be tapped.
     */
    private lateinit var blinkAnimation: Animation
    /**
     * Rebuilt on every restore tap in startBillingRestore.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var languageSystem: Language
    /**
     * True when LanguageHelper allows the offer's source language. Combined with
     * curUser.isSubscribed, it picks both the button labels in setupViews and the actions in
     * setupClickListeners, so each label matches its action.
     */
    private var sourceAllowed = false


    // Configure Google Sign In
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Set in initGoogleSignIn. It is used to link the Google credential, to read the signed-in
     * user in syncAccount and to sign out on logout.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Created at the end of onCreate over ui_popup_container. It shows the sign-in waiting popup
     * and the result popups.
     */
    private lateinit var popupUtils : DialogPopups

    /**
     * Only asks for confirmation. The actual logout runs in the yes handler of showYesNoPopup.
     */
    private fun showLogoutConfirm() {
        val message = getString(R.string.logout_question)
        val choice = getString(R.string.popup_title_information)
        showYesNoPopup(message, choice)
    }

    /**
     * Requests an ID token for the web client id, which firebaseAuthWithGoogle later exchanges for
     * a Firebase credential. It also requests the account email. Both lateinit fields are set
     * here, so this must run before startGoogleSignIn or the logout handler.
     */
    private fun initGoogleSignIn(){
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

    }

    /**
     * Returns the sync row (on_sync_5, progress_bar_5) to its idle look after a billing restore.
     * It is the reverse of showSyncLoading.
     */
    private fun showSyncIdle() {
        findViewById<ImageView>(R.id.on_sync_5).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_bar_5).visibility = View.GONE
        findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.GONE
    }

    /**
     * Undoes showLoading for the same flag. True restores the code row (on_ok_loading_1,
     * progress_bar_1) and false restores the sync row (on_sync_2, progress_bar_2). syncAccount
     * passes its own isRestore flag here on both success and failure.
     */
    private fun showSyncResult(success: Boolean) {
        if (success) {
            findViewById<ImageView>(R.id.on_ok_loading_1).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress_bar_1).visibility = View.GONE
            findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.on_sync_2).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress_bar_2).visibility = View.GONE
            findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.GONE
        }
    }

    /**
     * Completes the flow started by startGoogleSignIn. The Google ID token becomes a Firebase
     * credential. On success, the Firebase user's email is copied into curUser, the user stops
     * being a guest, and the record is saved locally and linked through UserRepository. If there
     * is no email or the sign-in fails, the Google client is signed out so the next attempt shows
     * the account chooser again.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // The non-null assertion on acct.id throws if the account carries no id.
        DebugLog.log(this, "FOLLOW - firebaseAuthWithGoogle:" + acct.id!!)
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val firebaseUser = auth.currentUser
                    val email = firebaseUser!!.email
                    DebugLog.log(this, "FOLLOW - linked Email: " + email)

                    // An account without an email is not linked, and curUser is left unchanged.
                    if (email != null) {
                        curUser.email = email
                        curUser.isGuest = false
                        // Saved before refreshEmailLabel, so the stored record and the label show
                        // the same email.
                        getSettings(this).setUserRecord(curUser)

                        UserRepository(this).linkGoogleAccount(email)

                        refreshEmailLabel()
                        popupUtils.showOkPopup("Compte lié avec succès")
                    } else {
                        googleSignInClient.signOut()
                        // Clears the current popup before the error popup is shown.
                        popupUtils.hidePopup()
                        popupUtils.showOkPopup("Impossible de connecter ce compte. Choisis un autre compte.")
                    }

                } else {
                    googleSignInClient.signOut()
                    val errorMessage = "Une erreur est survenue : " + task.exception?.localizedMessage +
                            ". Contacte-nous si besoin: hello@support.example"
                    popupUtils.showOkPopup(errorMessage)
                }
            }
    }

    /**
     * Finishes this activity after opening the subscription screen, so pressing back from there
     * does not return here.
     */
    private fun openSubscription() {
        val appInfo = Intent(this, Activity_Subscription::class.java)
        startActivity(appInfo)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Opens the URL from LanguageHelper with an ACTION_VIEW intent. This is the subscription
     * button's action when the subscribed-and-allowed condition is false.
     */
    private fun openUrl() {
        val url = LanguageHelper.getTikTokUrl()
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Guests see fixed placeholder text instead of an email. Called from setupViews and again
     * after a successful link.
     */
    private fun refreshEmailLabel() {
        if (curUser.isGuest) {
            findViewById<TextView>(R.id.lbl_current_email).text = "Pas d'adresse email liée"
        } else {
            findViewById<TextView>(R.id.lbl_current_email).text = curUser.email
        }
    }

    /**
     * Called from onCreate when the user has not been onboarded or has no user id. It finishes
     * this activity after starting SplashActivity.
     */
    private fun goToSplash(){
        val appInfo = Intent(this, SplashActivity::class.java)
        startActivity(appInfo)
        finish()
    }

    /**
     * Shows the sync row spinner, connects a new BillingClient and queries owned SUBS purchases.
     * For example, an empty list gives the restore_nothing_found toast. A list of two purchases
     * applies only purchasesList[0] through applyPurchase and opens the restore panel.
     */
    private fun startBillingRestore() {
        showSyncLoading()
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingSetupResult: BillingResult) {
                // Purchases are queried only after a successful setup. Otherwise a toast is shown
                // and the row goes back to idle.
                if (billingSetupResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // Start checking user purchases
                    val params = QueryPurchasesParams
                        .newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                    // The response comes through a callback, and the UI changes inside it are
                    // posted with runOnUiThread.
                    billingClient.queryPurchasesAsync(params.build(), object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
                            // Sync is successful from play store
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // Nothing to restore
                                if (purchasesList.size == 0) {
                                    runOnUiThread(Runnable {
                                        // Stuff that updates the UI
                                        val message = getString(R.string.restore_nothing_found)
                                        showToast(message)
                                    })
                                } else {
                                    // Is successful

                                    val purchase = purchasesList[0]
                                    getSettings(this@Activity_Parameters).applyPurchase(purchase)

                                    runOnUiThread(Runnable {
                                        // Stuff that updates the UI
                                        showRestorePanel()
                                    })
                                }
                            }

                            // Runs after any query result, OK or not, so the spinner stops even
                            // when a failed query shows no message.
                            runOnUiThread(Runnable {
                                // Stuff that updates the UI
                                showSyncIdle()
                            })
                        }
                    })

                } else {
                    val errorString = getString(R.string.restore_gplay_no_connection)
                    showToast(errorString)
                    showSyncIdle()
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Sends a "logout" event with the current target language, doneKms and levelCount (as
     * cur_unit_index). Any Exception thrown while logging is caught and ignored, so logout
     * continues.
     */
    private fun logoutAnalytics(){
        try{
            val analyticsLogger = AnalyticsLogger(applicationContext)
            val params = Bundle()
            params.putString("cur_lang", curUser.curTargetLanguage)
            params.putInt("done_kms", curUser.doneKms)
            params.putInt("cur_unit_index", curUser.levelCount)
            analyticsLogger.logEvent("logout", params)

        } catch (e: java.lang.Exception){

        }
    }

    /**
     * Two buttons lead to the logout confirmation. The subscription and subscribe buttons branch
     * on isSubscribed && sourceAllowed, the same test setupViews uses for their labels.
     */
    private fun setupClickListeners() {
        // Logout
        findViewById<RelativeLayout>(R.id.logout_bottom_container).setOnClickListener {
            val button = findViewById<RelativeLayout>(R.id.logout_bottom_container)
            button.startAnimation(blinkAnimation)
            showLogoutConfirm()
        }

        findViewById<Button>(R.id.off_login_button).setOnClickListener {
            val buttonIcon = findViewById<ImageView>(R.id.current_email_icon)
            buttonIcon.startAnimation(blinkAnimation)
            val buttonTitle = findViewById<TextView>(R.id.current_email_title)
            buttonTitle.startAnimation(blinkAnimation)
            showLogoutConfirm()
        }

        findViewById<Button>(R.id.off_subscription_button).setOnClickListener {
            findViewById<ImageView>(R.id.on_sync_2).startAnimation(blinkAnimation)
            findViewById<TextView>(R.id.lbl_button_restore).startAnimation(blinkAnimation)
            findViewById<ImageView>(R.id.subscription_icon).startAnimation(blinkAnimation)
            // Subscribed users with an allowed source open subscription management. Everyone else
            // gets the external link.
            if (curUser.isSubscribed && sourceAllowed) {
                openSubscription()
            } else {
                openUrl()
            }
        }

        findViewById<Button>(R.id.off_subscribe_button).setOnClickListener {
            findViewById<ImageView>(R.id.line_button).startAnimation(blinkAnimation)
            findViewById<ImageView>(R.id.on_sync_5).startAnimation(blinkAnimation)
            findViewById<TextView>(R.id.lbl_button_restore_pretty).startAnimation(blinkAnimation)

            // When subscribed, progress is synced from the file named after the user's email.
            // Otherwise a Play Billing restore starts, which uses the sync_5 row and not the
            // sync_2 row used by syncAccount(false).
            if (curUser.isSubscribed && sourceAllowed) {
                syncAccount(false)
            } else {
                startBillingRestore()
            }
        }

        // Opens the code popup. A non-empty code leads to syncAccount(true, code).
        findViewById<Button>(R.id.off_use_code).setOnClickListener {
            findViewById<ImageView>(R.id.code_button).startAnimation(blinkAnimation)
            findViewById<ImageView>(R.id.on_ok_loading_1).startAnimation(blinkAnimation)
            findViewById<TextView>(R.id.lbl_use_code).startAnimation(blinkAnimation)
            showCodePopup()
        }

        // Starts Google sign-in so a guest profile can be linked to an email.
        findViewById<Button>(R.id.off_restore_button).setOnClickListener {
            findViewById<ImageView>(R.id.code_button_2).startAnimation(blinkAnimation)
            findViewById<ImageView>(R.id.on_ok_loading_2).startAnimation(blinkAnimation)
            findViewById<TextView>(R.id.lbl_link_account).startAnimation(blinkAnimation)
            startGoogleSignIn()
        }

        // Opens Activity_Main_Minimal without finishing this screen, so pressing back returns
        // here.
        findViewById<Button>(R.id.view_reward).setOnClickListener {
            findViewById<ImageButton>(R.id.view_back_arrow).startAnimation(blinkAnimation)
            val appInfo = Intent(this, Activity_Main_Minimal::class.java)
            startActivity(appInfo)
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        }

        findViewById<Button>(R.id.apply_user_name_change).setOnClickListener {
            findViewById<Button>(R.id.apply_user_name_change).startAnimation(blinkAnimation)
            ActivityNavigator(this).openSignup()

        }

    }

    /**
     * Sets the starting state. All four progress bars are hidden and tinted with the same color
     * filter, and the popup container and restore panel are hidden. The first window is visible
     * and the second is invisible. The labels are chosen by the same subscription test the click
     * listeners use.
     */
    private fun setupViews() {
        // Load blink aniamtion
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)

        // Stays hidden until showRestorePanel runs after a successful billing restore.
        findViewById<ConstraintLayout>(R.id.reward_restore_container).visibility=View.INVISIBLE
        findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_bar_5).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar_5).indeterminateDrawable.setColorFilter(Color.parseColor("#ed0049"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ProgressBar>(R.id.progress_bar_2).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar_2).indeterminateDrawable.setColorFilter(Color.parseColor("#ed0049"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ProgressBar>(R.id.progress_bar_1).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar_1).indeterminateDrawable.setColorFilter(Color.parseColor("#ed0049"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ProgressBar>(R.id.progress_login).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_login).indeterminateDrawable.setColorFilter(Color.parseColor("#ed0049"), PorterDuff.Mode.SRC_ATOP)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility=View.GONE

        if (curUser.isSubscribed && sourceAllowed) {
            findViewById<TextView>(R.id.lbl_button_restore).text = getString(R.string.param_button_my_subscription)
            findViewById<TextView>(R.id.lbl_button_restore_pretty).text = getString(R.string.param_button_sync_account)
        } else {
            findViewById<TextView>(R.id.lbl_button_restore).text = getString(R.string.param_int_follow_yt)
            findViewById<TextView>(R.id.lbl_button_restore_pretty).text = getString(R.string.param_button_restore_purchase)
        }

        findViewById<ScrollView>(R.id.postpopup_window).visibility=View.VISIBLE
        findViewById<ConstraintLayout>(R.id.postpopup_window_2).visibility=View.INVISIBLE
        refreshEmailLabel()
    }

    /**
     * Inflates the code popup into ui_popup_container. OK reads the typed text. Empty input only
     * closes the popup. Non-empty input is lowercased with Locale.ROOT, for example "AbC12"
     * becomes "abc12", and then passed to syncAccount(true, "abc12"), which downloads
     * accounts/abc12.txt.
     */
    private fun showCodePopup(){
        val layoutInflater = layoutInflater
        // Inflated with attachToRoot false and added to the container explicitly further down.
        val popupView = layoutInflater.inflate(R.layout.popup_code, findViewById(R.id.ui_popup_container), false)

        //close popup and syncronize all progression
        popupView.findViewById<Button>(R.id.but_ok_code).setOnClickListener {
            var content = ((popupView.findViewById<EditText>(R.id.corr_1)
                .text.toString()))
            // The popup is hidden before any sync starts, whether or not the input is empty.
            popupUtils.hidePopup()

            if (content.length > 0) {
                content = content.lowercase(Locale.ROOT)
                syncAccount(true, content)
            }
        }

        popupView.findViewById<Button>(R.id.but_other).setOnClickListener {
            popupUtils.hidePopup()
        }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning);
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(anim);
    }

    /**
     * Shows the logout confirmation. The message gets its first letter capitalized, and the title
     * is fully uppercased in the default locale.
     */
    private fun showYesNoPopup(popupMessage: String, popupTitle: String){
        val layoutInflater = layoutInflater
        val popupView = layoutInflater.inflate(R.layout.popup_yes_no, findViewById(R.id.ui_popup_container), false)
        popupView.findViewById<TextView>(R.id.yesno_q_text).text = popupMessage.capitalize(Locale.ROOT);
        popupView.findViewById<TextView>(R.id.yesno_q_title).text = popupTitle.uppercase(Locale.getDefault())
        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .circleCrop()
            .into(popupView.findViewById<ImageView>(R.id.answer1_image))

        // Confirm: log out and go back to the start screen
        popupView.findViewById<TextView>(R.id.but_yes).setOnClickListener {
            // The container is emptied and hidden before leaving the screen.
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE

            // The analytics event reads curUser, so it is sent before sign-out and before the
            // local settings reset.
            logoutAnalytics()
            auth.signOut()

            // Clears the local settings, then opens StartActivity and finishes this activity, so
            // pressing back cannot return to the logged-out settings.
            getSettings(this).reset()

            val appInfo = Intent(this, StartActivity::class.java)
            startActivity(appInfo)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        }

        popupView.findViewById<TextView>(R.id.but_no).setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }

        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popupView)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning);
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(anim);
    }

    /**
     * Opened after a successful billing restore. Its abandon button slides to the minimal main
     * screen. Each call sets the click listener again, replacing the previous one.
     */
    private fun showRestorePanel() {
        // open panel
        findViewById<ConstraintLayout>(R.id.reward_restore_container).visibility=View.VISIBLE
        findViewById<Button>(R.id.interstitial_abandon_button).setOnClickListener {
            findViewById<Button>(R.id.interstitial_abandon_button).startAnimation(blinkAnimation)
            ActivityNavigator(this).slideToMainMinimal()
        }
    }

    /**
     * The toast is built once with empty text and then only has its text changed, so fast
     * successive messages reuse one toast.
     */
    private fun showToast(msg: String) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
        toast?.setText(msg)
        toast?.show()
    }

    /**
     * Shows the waiting popup, then launches the account chooser. The result comes back in
     * onActivityResult under RC_SIGN_IN.
     */
    private fun startGoogleSignIn(){
        popupUtils.showLoginWaiting()

        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * The reverse of showSyncIdle, used only by startBillingRestore.
     */
    private fun showSyncLoading() {
        findViewById<ImageView>(R.id.on_sync_5).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar_5).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.VISIBLE
    }

    /**
     * True marks the code row and false marks the sync row. message_placeholder is shown in both
     * cases and hidden again by showSyncResult.
     */
    private fun showLoading(isRestore: Boolean) {
        if (isRestore) {
            findViewById<ImageView>(R.id.on_ok_loading_1).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progress_bar_1).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.on_sync_2).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progress_bar_2).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.message_placeholder).visibility = View.VISIBLE
        }
    }

    /**
     * Downloads a JSON progress file and applies it to the local user. With isRestore true, the
     * file is accounts/<accountId>.txt built from the typed code. With false, the file name comes
     * from accountFileName(curUser.email). A Firebase user must be signed in. If none is, the
     * loading state is undone and no message is shown.
     */
    private fun syncAccount(isRestore: Boolean, accountId: String = "") {
        // Lock if in blocking mode
        val uploader = FirebaseProgressUploader( this)
        // The rate limit is checked before showLoading, so a refused attempt leaves no spinner
        // running.
        if (!uploader.shouldUpload()) {
            val messageFail = "Trop de tentatives - Attends quelques minutes avant de réessayer"
            showToast(messageFail)
            return
        }

        // Firebase
        showLoading(isRestore)
        val firebaseUser = auth.currentUser
        if (firebaseUser != null) {
            // Retrieve user infos
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            // For example, accountId "abc12" gives "abc12.txt" and the path "accounts/abc12.txt".
            val accountName:String = if (isRestore) {
                accountId+".txt"
            } else {
                FirebaseProgressUploader.accountFileName(curUser.email)
            }

            val userRef = storageRef.child("accounts/"+accountName)

            // Maximum download size: 300 KB
            val maxDownloadBytes: Long = 300 * 1024
            userRef.getBytes(maxDownloadBytes).addOnSuccessListener {
                DebugLog.log(this, "FOLLOW - db content downloaded successfully")

                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                val desiredContentString = String(it)
                val loadedUser = JSONObject(desiredContentString)

                // get content of file and apply it
                val userUnitRepository = UserUnitRepository(this)
                // Languages are synced first, from the userLanguages array, with the third
                // argument false. The user fields are applied after that.
                val jArray = loadedUser.getJSONArray("userLanguages")
                userUnitRepository.syncUserLangs(jArray, curUser.userId, false)

                // Sync user info & apply
                curUser.updateFromAccountJson(loadedUser)
                // The merged user is stored in the repository and in settings, and the caches are
                // cleared so other screens read the new progress.
                UserRepository(this).updateUser(curUser)
                getSettings(this).setUserRecord(curUser)
                getSettings(this).clearCaches()

                // all is complete
                showSyncResult(isRestore)
                showToast("Synchronisation effectuée")
            }.addOnFailureListener {
                DebugLog.log(this, "FOLLOW - failure listener sync progression : $it")
                showSyncResult(isRestore)
                if (isRestore) {
                    showToast("Code invalide")
                } else {
                    showToast("Aucun compte n'a été trouvé sur nos serveurs")
                }

            }
        } else showSyncResult(isRestore)
    }

    /**
     * Handles only the RC_SIGN_IN result. getResult throws ApiException when sign-in failed, which
     * shows an error popup. A returned account goes on to firebaseAuthWithGoogle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                DebugLog.log(this, "FOLLOW - google sign in successful")
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                DebugLog.log(this, "FOLLOW - error in google signin - " + e.statusCode)
                popupUtils.showOkPopup("An error occured. Choose another account.")
            }

        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    /**
     * Adds the slide-back transition after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }

    /**
     * The layout is set first so the findViewById calls work. curUser is loaded before setupViews
     * reads it, and initGoogleSignIn runs before any listener can use auth or the sign-in client.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parameters)
        if (!getSettings(this).isOnboarded()) {
            goToSplash()
        }
        curUser = getSettings(this).getOrCreateUserRecord()
        // A userId of 0 is treated as having no usable local user.
        if (curUser.userId == 0) {
            goToSplash()
        }
        languageSystem = getSettings(this).resolveOffer()
        sourceAllowed = LanguageHelper.isSourceAllowed(languageSystem.sourceLanguage)
        initGoogleSignIn()
        setupViews()
        setupClickListeners()
        val messagePlaceholder = findViewById<FrameLayout>(R.id.ui_popup_container)
        // Created last, but still before any click can reach it, because clicks are delivered only
        // after onCreate returns.
        popupUtils = DialogPopups(this, messagePlaceholder)
    }

    companion object {
        /**
         * Request code that onActivityResult compares against to recognize the Google sign-in
         * result.
         */
        private const val RC_SIGN_IN = 9001
    }

}
