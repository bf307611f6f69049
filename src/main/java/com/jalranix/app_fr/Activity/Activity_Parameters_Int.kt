/*
 * Settings screen: it loads the stored user record and offer language, then wires each button to
 * one of several actions: restoring subscription purchases through the Play Billing client,
 * redeeming a code by downloading an account file from Firebase Storage, choosing an age category,
 * reading blog entries, logging out, or opening external links. Every popup is inflated into the
 * single ui_popup_container frame and removed from it again, and both loaders share
 * loading_overlay. The isSubscriptionAvailable flag chooses which branch refreshLabels shows and
 * which branch the click handlers take, so the two must stay in step. onCreate must fill the
 * lateinit fields before refreshLabels and bindClickListeners run.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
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
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.Activity.Start.StartActivity
import com.jalranix.app_fr.R

import app.adapters.BlogAdapter
import app.adapters.TravelCategory
import base.BaseActivity
import app.billing.ViewIds
import app.model.Language
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.FirebaseProgressUploader
import app.progress.LanguageHelper
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings

import java.util.Locale

import org.json.JSONObject

/**
 * Implements PurchasesUpdatedListener so the activity itself can be passed to setListener when
 * restoreBillingPurchases builds its BillingClient.
 */
class Activity_Parameters_Int : BaseActivity(), PurchasesUpdatedListener {

    private lateinit var blinkAnimation: Animation
    private lateinit var languageSystem: Language
    private lateinit var billingClient: BillingClient

    /**
     * Set once in onCreate from the offer's source language; when false, the subscription and code
     * buttons become the age and follow actions instead.
     */
    private var isSubscriptionAvailable = false
    /**
     * Loaded in onCreate and changed in place by redeemCode; setAgeCategory declares a local of
     * the same name and does not touch this field.
     */
    private lateinit var curUser: UserAccount
    private lateinit var popupUtils: DialogPopups
    private lateinit var signInClient: GoogleSignInClient
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Created lazily by showToast and then reused, so successive messages go through a single
     * Toast object.
     */
    private var toast: Toast? = null

    /**
     * Receives the result of queryPurchasesAsync; every view change here is posted through
     * runOnUiThread.
     */
    private inner class PurchaseRestoreListener : PurchasesResponseListener {

        override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
            // On a non-OK response nothing is applied and no toast is shown; only the loader is
            // removed below.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchasesList.size == 0) {
                    runOnUiThread {
                        showToast(getString(R.string.restore_nothing_found))
                    }
                } else {
                    // Only the element at index 0 is applied; with two subscriptions returned, the
                    // second is ignored.
                    val lastPurchase: Purchase = purchasesList[0]
                    getSettings(this@Activity_Parameters_Int).applyPurchase(lastPurchase)
                    runOnUiThread {
                        showSubscriptionCard()
                    }
                }
            }

            // dans tous les cas on enlève le loader
            runOnUiThread {
                // Runs on both the OK and non-OK paths, pairing the showBillingProgress call made
                // in restoreBillingPurchases.
                hideBillingProgress()
            }
        }
    }

    companion object

    /**
     * Logging out goes through the yes/no popup; settings are reset only if the user confirms.
     */
    private fun confirmLogout() {
        val messageOff: String = getString(R.string.logout_question)
        val title: String = getString(R.string.popup_title_information)
        showConfirmPopup(messageOff, title)
    }

    /**
     * Removes every child of the shared container, so it clears whichever popup is showing; the
     * age and blog popups close through here.
     */
    private fun dismissPopup() {
        val container = findViewById<FrameLayout>(ViewIds.ui_popup_container)
        container.removeAllViews()
        container.visibility = View.GONE
    }

    /**
     * Requests an ID token for the configured web client id plus the email; firebaseAuth set here
     * is what redeemCode checks for a signed-in user.
     */
    private fun initSignIn() {
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        signInClient = GoogleSignIn.getClient(this, gso)
        firebaseAuth = FirebaseAuth.getInstance()
    }

    private fun openFollowLink() {
        val urlAddress = LanguageHelper.getTikTokUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress))

        startActivity(intent)
    }

    private fun openInstagram() {
        val urlAddress = "https://www.instagram.com/example_account/"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress))

        startActivity(intent)
    }

    /**
     * Unlike the start and subscription navigations, this does not call finish, so this screen
     * stays on the back stack.
     */
    private fun openMainMinimal() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * finish() removes this screen so Back cannot return to settings after the reset done on
     * logout.
     */
    private fun openStartScreen() {
        val intent = Intent(this, StartActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun openSubscriptionScreen() {
        val intent = Intent(this, Activity_Subscription::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Steps run in order: attempt limit, loader, sign-in check, download, JSON parse, language
     * sync, user update and persistence. Each exit taken after showLoading also calls hideLoading.
     */
    private fun redeemCode(code: String) {
        // limite le nombre d'essais
        val uploader = FirebaseProgressUploader(this)
        // When refused, the method returns before the loader is shown, so there is nothing to
        // hide.
        if (!uploader.shouldUpload()) {
            showToast("Too many trials. Wait a few minutes before trying again.")
            return
        }

        showLoading()

        // With no signed-in Firebase user the method returns silently, with no toast.
        if (firebaseAuth.currentUser == null) {
            hideLoading()
            return
        }
        val storageRef = FirebaseStorage.getInstance().reference
        // le code est le nom du fichier de compte dans le Storage
        val gsReference = storageRef.child("accounts/$code.txt")
        // 1024 * 30 = 30720 bytes; getBytes fails for a larger file, which lands in the failure
        // listener as "Code is invalid."
        val maxDownloadBytes: Long = 1024 * 30

        gsReference.getBytes(maxDownloadBytes)
            .addOnSuccessListener { bytes: ByteArray ->
                DebugLog.log(this, "FOLLOW - db content downloaded successfully")

                // The file is decoded as UTF-8 and must be a JSON object with a userLanguages
                // array; the failure listener below handles download failures.
                val content: String = String(bytes, Charsets.UTF_8)
                val data: JSONObject = JSONObject(content)
                val dbUnits = UserUnitRepository(this)

                // Languages are synced against the current userId before the account fields are
                // overwritten from the same JSON.
                dbUnits.syncUserLangs(
                    data.getJSONArray("userLanguages"),
                    curUser.userId,
                    false
                )

                // The updated account is written to the user repository, then to the settings
                // record, and the settings caches are cleared afterwards.
                curUser.updateFromAccountJson(data)
                UserRepository(this).updateUser(curUser)
                getSettings(this).setUserRecord(curUser)
                getSettings(this).clearCaches()
                hideLoading()
                showToast("Code has been successfully used.")
            }.addOnFailureListener { exception: Exception ->
                DebugLog.log(this, "FOLLOW - failure listener sync progression : $exception")
                hideLoading()
                showToast("Code is invalid.")
            }
    }

    /**
     * A new BillingClient is built on every call; the loader shown here is removed either in
     * PurchaseRestoreListener or in the failed-setup branch.
     */
    private fun restoreBillingPurchases() {
        showBillingProgress()
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingSetupResult: BillingResult) {
                // Only subscription products are queried, so one-time purchases are not restored
                // by this path.
                if (billingSetupResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS).build(),
                        PurchaseRestoreListener()
                    )
                }
                else {
                    // pas de connexion au Play Store : on prévient l'utilisateur et on enlève le loader
                    val errorMsg = getString(R.string.restore_gplay_no_connection)

                    showToast(errorMsg)

                    hideBillingProgress()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun refreshLabels() {
        // All four row loaders start hidden, so each row shows its icon until an action shows a
        // loader.
        findViewById<ProgressBar>(ViewIds.subscription_progress).visibility = View.GONE
        findViewById<ProgressBar>(ViewIds.blog_progress).visibility = View.GONE
        findViewById<ProgressBar>(ViewIds.code_progress).visibility = View.GONE
        findViewById<ProgressBar>(ViewIds.instagram_progress).visibility = View.GONE

        // si abonné, on met Mon abonnement, sinon restauration des achats ou choix de l'âge
        if (curUser.isSubscribed && isSubscriptionAvailable) {
            findViewById<TextView>(ViewIds.subscription_label).text =
                getString(R.string.param_button_my_subscription)
        } else if (isSubscriptionAvailable) {
            findViewById<TextView>(ViewIds.subscription_label).text =
                getString(R.string.param_button_restore_purchase)
        } else {
            findViewById<TextView>(ViewIds.subscription_label).text = getString(R.string.param_int_age)
        }

        // The code row follows the same flag: redeem code when subscriptions are available,
        // otherwise the follow link.
        if(isSubscriptionAvailable)
        {
            findViewById<TextView>(ViewIds.code_label).text = getString(R.string.param_button_code)
        }
        else
        {
            findViewById<TextView>(ViewIds.code_label).text = getString(R.string.param_int_follow_yt)
        }
    }

    private fun bindClickListeners() {
        // Each handler first starts the shared blink animation on its row's view, then runs the
        // action.
        findViewById<Button>(ViewIds.back_button).setOnClickListener {
            findViewById<ImageButton>(ViewIds.back_icon).startAnimation(blinkAnimation)
            openMainMinimal()
        }

        findViewById<RelativeLayout>(ViewIds.logout_layout).setOnClickListener {
            findViewById<RelativeLayout>(ViewIds.logout_layout).startAnimation(blinkAnimation)
            confirmLogout()
        }

        findViewById<Button>(ViewIds.subscription_button).setOnClickListener {
            findViewById<TextView>(ViewIds.subscription_label).startAnimation(blinkAnimation)

            // Uses the same conditions as the label choice in refreshLabels, so each label matches
            // the action its button performs.
            if (curUser.isSubscribed && isSubscriptionAvailable) {
                openSubscriptionScreen()
            } else if (isSubscriptionAvailable) {
                restoreBillingPurchases()
            } else {
                showAgePopup()
            }
        }

        findViewById<Button>(ViewIds.blog_button).setOnClickListener {
            findViewById<TextView>(ViewIds.blog_label).startAnimation(blinkAnimation)
            showBlogPopup()
        }

        findViewById<Button>(ViewIds.code_button).setOnClickListener {
            findViewById<TextView>(ViewIds.code_label).startAnimation(blinkAnimation)

            // Mirrors the code_label choice: show the code popup when subscriptions are available,
            // otherwise open the follow link.
            if(isSubscriptionAvailable)
            {
                showCodePopup()
            }
           else {
                openFollowLink()
            }
        }


        findViewById<Button>(ViewIds.instagram_button).setOnClickListener {
            findViewById<Button>(ViewIds.instagram_button).startAnimation(blinkAnimation)
            openInstagram()
        }
    }

    private fun showCodePopup() {
        val inflater = layoutInflater
        // The container is passed as parent only for layout parameters; attachToRoot is false, and
        // the view is added explicitly further down.
        val inflated = inflater.inflate(
            R.layout.popup_code,
            findViewById<FrameLayout>(ViewIds.ui_popup_container),
            false
        )

        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(inflated.findViewById<ImageView>(ViewIds.popup_code_image))

        inflated.findViewById<Button>(ViewIds.code_validate_button).setOnClickListener {
            // The popup is hidden whatever the input; an empty code then does nothing more.
            val code = inflated.findViewById<EditText>(ViewIds.code_input).text.toString()
            popupUtils.hidePopup()
            if (code.isNotEmpty()) {
                redeemCode(code.lowercase(Locale.ROOT))
            }
        }

        inflated.findViewById<Button>(ViewIds.code_cancel_button).setOnClickListener {
            popupUtils.hidePopup()
        }
        findViewById<FrameLayout>(ViewIds.ui_popup_container).addView(inflated)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this@Activity_Parameters_Int, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).startAnimation(fadeIn)
    }

    /**
     * Offers two age categories; the first button stores 1 and the second stores 2, and both then
     * close the popup.
     */
    private fun showAgePopup() {

        val inflater = layoutInflater
        val inflated = inflater.inflate(
            R.layout.popup_ask_age,
            findViewById<FrameLayout>(ViewIds.ui_popup_container),
            false
        )
        // The dimension is read in pixels and truncated to Int because RoundedCorners takes an
        // integer radius.
        val cornerRadius = resources.getDimension(R.dimen.cornerRadiusImage).toInt()

        Glide.with(applicationContext)
            .load(R.drawable.meet_someone)
            .transform(CenterCrop(), RoundedCorners(cornerRadius))
            .into(inflated.findViewById<ImageView>(ViewIds.age_first_image))

        Glide.with(applicationContext)
            .load(R.drawable.online_class_top)
            .transform(CenterCrop(), RoundedCorners(cornerRadius))
            .into(inflated.findViewById<ImageView>(ViewIds.age_second_image))

        inflated.findViewById<Button>(ViewIds.age_first_button).setOnClickListener {
            inflated.findViewById<ImageView>(ViewIds.age_first_image)
                .startAnimation(blinkAnimation)
            setAgeCategory(1)
            dismissPopup()
        }
        inflated.findViewById<Button>(ViewIds.age_second_button).setOnClickListener {
            inflated.findViewById<ImageView>(ViewIds.age_second_image)
                .startAnimation(blinkAnimation)
            setAgeCategory(2)
            dismissPopup()
        }
        findViewById<FrameLayout>(ViewIds.ui_popup_container).addView(inflated)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this@Activity_Parameters_Int, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).startAnimation(fadeIn)

    }
    private fun setAgeCategory(category: Int) {
        // Reads the record fresh from settings; the repository and settings are written only when
        // the category actually changes.
        val curUser: UserAccount = getSettings(this).getOrCreateUserRecord()
        if (curUser.getAgeCategory() != category) {
            curUser.setAgeCategory(category)
            val dbUser = UserRepository(this)
            dbUser.updateUser(curUser)
            getSettings(this).setUserRecord(curUser)
        }
        // The confirmation toast is shown even when the chosen category equals the stored one.
        Toast.makeText(
            this@Activity_Parameters_Int,
            "Age category changed successfully!",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun showBlogPopup() {

        val inflater = layoutInflater
        val inflated = inflater.inflate(
            R.layout.popup_blog,
            findViewById<FrameLayout>(ViewIds.ui_popup_container),
            false
        )


        // Shows blog entries of the METHODOLOGY category; a click on an entry only dismisses the
        // popup here.
        val adapter = BlogAdapter(this, TravelCategory.METHODOLOGY)
        adapter.setClickListener(object : BlogAdapter.BlogClickListener {
            override fun onClick() {
                dismissPopup()
            }
        })

        inflated.findViewById<RecyclerView>(ViewIds.blog_recycler).layoutManager = LinearLayoutManager(this)
        inflated.findViewById<RecyclerView>(ViewIds.blog_recycler).adapter = adapter

        findViewById<FrameLayout>(ViewIds.ui_popup_container).addView(inflated)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this@Activity_Parameters_Int, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).startAnimation(fadeIn)

    }

    /**
     * Yes clears the container, resets the settings and goes to the start screen; No only clears
     * the container.
     */
    private fun showConfirmPopup(message: String, title: String) {

        val inflater = layoutInflater
        val inflater1 = inflater.inflate(
            R.layout.popup_yes_no,
            findViewById<FrameLayout>(ViewIds.ui_popup_container),
            false
        )

        // The message gets its first character capitalized with Locale.ROOT, while the title is
        // fully uppercased using the device's default locale.
        inflater1.findViewById<TextView>(ViewIds.popup_message)
            .setText(message.capitalize(Locale.ROOT))
        inflater1.findViewById<TextView>(ViewIds.popup_title).setText(title.uppercase(Locale.getDefault()))

        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(inflater1.findViewById<ImageView>(ViewIds.popup_image))


        inflater1.findViewById<TextView>(ViewIds.popup_yes).setOnClickListener {
            findViewById<FrameLayout>(ViewIds.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.GONE
            getSettings(this).reset()
            openStartScreen()
        }
        inflater1.findViewById<TextView>(ViewIds.popup_no).setOnClickListener {
            findViewById<FrameLayout>(ViewIds.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.GONE
        }

        findViewById<FrameLayout>(ViewIds.ui_popup_container).addView(inflater1)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this@Activity_Parameters_Int, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.ui_popup_container).startAnimation(fadeIn)

    }

    /**
     * Called from PurchaseRestoreListener on the UI thread once a purchase has been applied; the
     * card's button slides to the minimal main screen.
     */
    private fun showSubscriptionCard() {
        findViewById<ConstraintLayout>(ViewIds.subscription_card).visibility =
            View.VISIBLE

        findViewById<Button>(ViewIds.subscription_card_button).setOnClickListener {
            findViewById<Button>(ViewIds.subscription_card_button).startAnimation(blinkAnimation)
            ActivityNavigator(this).slideToMainMinimal()
        }
    }

    private fun showToast(message: String?) {
        // Created with empty text the first time, then only its text is replaced; a null message
        // is passed straight to setText.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
        }
        toast?.setText(message)
        toast?.show()
    }

    /**
     * Hides the subscription icon behind its progress bar and shows the full-screen
     * loading_overlay, which is shared with the code loader.
     */
    private fun showBillingProgress() {
        findViewById<ImageView>(ViewIds.subscription_icon).visibility = View.INVISIBLE
        val progressBar = findViewById<ProgressBar>(ViewIds.subscription_progress)
        progressBar.visibility = View.VISIBLE

        findViewById<FrameLayout>(ViewIds.loading_overlay).visibility = View.VISIBLE
    }

    private fun hideBillingProgress() {
        findViewById<ImageView>(ViewIds.subscription_icon).visibility = View.VISIBLE
        findViewById<ProgressBar>(ViewIds.subscription_progress).visibility = View.GONE

        findViewById<FrameLayout>(ViewIds.loading_overlay).visibility = View.GONE
    }

    /**
     * Code-row counterpart of showBillingProgress, sharing the same loading_overlay; hideLoading
     * must follow on every path that showed it.
     */
    private fun showLoading() {
        findViewById<ImageView>(ViewIds.code_icon).visibility =
            View.INVISIBLE
        findViewById<ProgressBar>(ViewIds.code_progress).visibility =
            View.VISIBLE
        findViewById<FrameLayout>(ViewIds.loading_overlay).visibility =
            View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<ImageView>(ViewIds.code_icon).visibility =
            View.VISIBLE
        findViewById<ProgressBar>(ViewIds.code_progress).visibility =
            View.GONE
        findViewById<FrameLayout>(ViewIds.loading_overlay).visibility =
            View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parameters_int)

        // curUser and the offer language must be loaded before the flag below and before
        // refreshLabels, which reads both.
        curUser = getSettings(this).getOrCreateUserRecord()
        languageSystem = getSettings(this).resolveOffer()

        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)

        // Subscription features depend only on whether the offer's source language is allowed by
        // LanguageHelper.
        isSubscriptionAvailable =
            LanguageHelper.isSourceAllowed(languageSystem.sourceLanguage)


        // DialogPopups gets the same container that the show*Popup methods fill, so hidePopup in
        // the code popup acts on it.
        popupUtils = DialogPopups(this, findViewById<FrameLayout>(ViewIds.ui_popup_container))
        initSignIn()

        // Labels are set before the listeners are bound; both read curUser and
        // isSubscriptionAvailable as they stand at that moment.
        refreshLabels()
        bindClickListeners()
    }

    override fun onPurchasesUpdated(
        p0: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

    }
}
