package com.jalranix.app_fr.Activity.Start

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.FirebaseProgressUploader
import app.progress.LanguageHelper
import app.progress.PreferencesStore
import app.progress.UserLanguageManager
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.R
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    private var authenticated = false
    private var currentUser: FirebaseUser? = null

    private lateinit var popupUtils: DialogPopups

    /**
     * Instanciate google service and it's connection to firebase
     */
    private fun initGoogleSignIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        googleSignInClient.signOut()

        auth = FirebaseAuth.getInstance()
    }


    /**
     * When Google Sign In is successful, start the Firebase Auth with this account
     * Authenticate with Firebase using the Google account information
     * Then on the onFirebaseAuthComplete
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        DebugLog.log(this, "FOLLOW - firebaseAuthWithGoogle:" + acct.id!!)
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task -> onFirebaseAuthComplete(task) }
    }


    /**
     * When firebase signin is complete, ask if an account is existing with this mail address in
     * the db
     * If yes, then load it
     * If not, search the firebase stored files
     *  @param task task
     */
    private fun onFirebaseAuthComplete(task: Task<*>) {
        // Both failure paths call googleSignInClient.signOut() before showing a popup, so the next login
        // attempt starts from a fresh Google sign-in.
        if (task.isSuccessful) {
            currentUser = auth.currentUser
            authenticated = true

            // Sign in success, update UI with the signed-in user's information
            val email = currentUser!!.email
            DebugLog.log(this, "FOLLOW - auth firebase user mail: $email")

            // A Firebase user without an email cannot be matched to a local or stored account, so
            // both Firebase and Google are signed out and the user gets an error popup.
            if (email != null) {

                // search the local account to see if one is already on this phone
                val userRepository = UserRepository(this)
                val account: UserAccount? = userRepository.findUserByEmail(email)


                // A local account with this email wins over the stored copy, so nothing is
                // downloaded and the local progress is kept.
                if (account != null) {
                    // user found locally
                    UserLanguageManager(this).switchUserLanguage(account, "login")
                    ActivityNavigator(this).openMainMinimal()
                } else {
                    // user mail not found locally
                    // search on firebase if this mail address is known
                    downloadAccount(email)
                }

            } else {
                auth.signOut()
                googleSignInClient.signOut()
                popupUtils.hidePopup()
                popupUtils.showOkPopup("Aucun compte trouvé chez nous. Contacte-nous si besoin: hello@contact.example")
            }
        } else {
            googleSignInClient.signOut()

            // If sign in fails, display a message to the user.
            val message = "Une erreur est survenue : ${task.exception?.localizedMessage}. Contacte-nous si besoin : hello@contact.example"
            popupUtils.showOkPopup(message)
        }
    }


    /**
     * Test at login  for possible brute force attack
     */
    private fun shouldAllowLogin(): Boolean {
        // The counter goes up before any check, so the first click counts as attempt 1 and the
        // fourth click is the first one that can be refused.
        getSettings(this).retryTime++

        if (getSettings(this).lastUpdate == 0L) {
            // first try. record the timestamp
            getSettings(this).lastUpdate = System.currentTimeMillis()
        } else if (getSettings(this).retryTime > 3) {
            // more than 3 tries

            val threshold: Long =
                5 // 5 minutes after first try, reset attempt number and allow login
            // Integer division rounds down: 270000 ms elapsed gives 270 s, which is 4 minutes, so
            // login stays locked until a full 5 minutes have passed.
            val min: Long =
                (System.currentTimeMillis() - getSettings(this).lastUpdate) / 1000 / 60  // in min

            if (min < threshold) {
                // less than 5 minutes after first try. lock login.
                return false

            } else {
                //reset attempt number and allow trial, update timestamp
                getSettings(this).lastUpdate = System.currentTimeMillis()
                // Set to 1, not 0, because this attempt is allowed and counts as the first of the
                // new series.
                getSettings(this).retryTime = 1
            }
        }
        return true
    }


    /**
     * Downloads user account in Firebasestorage given his id mail
     * On success, initialize the account locally
     */
    private fun downloadAccount(email: String) {
        val storageRef = FirebaseStorage.getInstance().reference

        val userId = FirebaseProgressUploader.accountFileName(email)
        val dbRef = storageRef.child("accounts/$userId")

        DebugLog.log(this, "FOLLOW - download account path: accounts/$userId")
        // The download is capped at 102400 bytes; a larger account file fails and goes to the
        // failure listener, which reports that no account was found.
        dbRef.getBytes(100 * 1024L)
            .addOnSuccessListener { bytes ->
                popupUtils.showAccountFoundWaiting()

                DebugLog.log(this, "FOLLOW - user progression downloaded successfully")

                val dataInString = bytes.toString(Charsets.UTF_8)
                val obj = JSONObject(dataInString)
                val langs = obj.getJSONArray("userLanguages")

                val account = UserAccount.factory(obj)

                // update source language
                // take the first one in the langs
                // if its matching the app source lang (should be!)
                // take it as the source target language
                var fallback = false
                // Only the first entry of userLanguages is used, and only when its source matches
                // the app's language2; an empty array or a different source falls back to
                // defaults.
                if (langs.length() > 0) {
                    val lang = langs.getJSONObject(0)

                    val targetLanguage = lang.getString("target")
                    val sourceLanguage = lang.getString("source")

                    if (sourceLanguage == getSettings(this).language2) {
                        account.sourceLanguage = sourceLanguage
                        account.curTargetLanguage = targetLanguage
                    } else {
                        fallback = true
                    }
                } else {
                    fallback = true
                }

                // setback to default values
                // not suppose to happen!
                if (fallback) {
                    account.sourceLanguage = getSettings(this).language2
                    // The fallback target is whatever LanguageHelper pairs with language2, so
                    // source and target are never left unset.
                    account.curTargetLanguage = LanguageHelper.getOtherLanguage(getSettings(this).language2)
                }

                val userRepository = UserRepository(this)
                // The id returned by the insert must be on the account before it is stored in
                // settings and saved as the current user, and syncUserLangs attaches the language
                // records to that same id.
                val userId: Int = userRepository.insertUser(account)

                account.userId = userId
                getSettings(this).userRecord = account

                // save user id as current
                PreferencesStore(this).saveCurrentUserId(account)

                // update all language records
                val userLangRepository = UserUnitRepository(this)
                userLangRepository.syncUserLangs(langs, userId, true)

                // open minimal app
                ActivityNavigator(this).openMainMinimal()
            }.addOnFailureListener { e ->
                DebugLog.log(this, "FOLLOW - failure listener download db content : $e")
                googleSignInClient.signOut()
                popupUtils.showOkPopup("Aucun compte trouvé avec ce mail. Contacte nous si besoin : hello@contact.example")
            }
    }


    /**
     * Set click listeners for login & back buttons
     */
    private fun setupClickListeners() {
        findViewById<Button>(ViewIds.btn_google_login).setOnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))

            if (shouldAllowLogin()) {
                launchGoogleSignIn()
            } else {
                popupUtils.showOkPopup(getString(R.string.err_too_many_trials))
            }
        }
        findViewById<Button>(ViewIds.btn_back).setOnClickListener { v ->
            val animation: Animation =
                AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageView>(ViewIds.img_back).startAnimation(animation)

            ActivityNavigator(this).openStart()
        }

    }


    /**
     * Load the background image
     */
    private fun loadBackground() {
        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .circleCrop()
            .into(findViewById<ImageView>(ViewIds.img_background))

        // hide popup container
        findViewById<FrameLayout>(ViewIds.ui_popup_container).visibility = View.GONE
    }


    /**
     * Show the waiting popup and launch the google sign in
     */
    private fun launchGoogleSignIn() {
        popupUtils.showLoginWaiting()

        val signInIntent = googleSignInClient.signInIntent
        // 9001 is the request code that onActivityResult matches to recognize this sign-in result.
        startActivityForResult(signInIntent, 9001)
    }


    /**
     * Activity result for the google sign in
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == 9001) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                DebugLog.log(this, "FOLLOW - google sign in successful")

                // getResult throws ApiException when sign-in fails or is cancelled, so those cases
                // go to the catch block.
                val account = task.getResult(ApiException::class.java)

                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                DebugLog.log(this, "FOLLOW - error in google signin - " + e.statusCode)
                popupUtils.showOkPopup("Une erreur est survenue, choisis un autre compte")
            }
        }
    }

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // popupUtils is assigned at the end of onCreate; the click listeners only run after
        // onCreate returns, so they always find it set.
        setContentView(R.layout.activity_login)

        initGoogleSignIn()

        // load background
        loadBackground()

        // set click listeners
        setupClickListeners()

        // set popup utils
        popupUtils = DialogPopups(this, findViewById(ViewIds.ui_popup_container))
    }

    /**
     * Left empty, so the system back action does nothing on this screen; only the back button
     * leaves it.
     */
    override fun onBackPressed() {

    }

    companion object
}
