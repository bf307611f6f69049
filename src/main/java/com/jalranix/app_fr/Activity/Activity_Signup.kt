/*
 * Runs a Google sign-in, trades its ID token for a Firebase credential, and on success stores the
 * signed-in email in the local user record and moves to the home screen. onCreate builds the
 * Google client and the Firebase handle, binds the buttons, then creates the popup helper and
 * loads the user record. The signup click launches the Google picker through
 * startActivityForResult. onActivityResult takes the account from the returned intent, and
 * firebaseAuthWithGoogle exchanges its token. onFirebaseAuthComplete then either saves the user
 * and navigates on, or signs out of Google and shows the error. The callbacks read popupUtils and
 * currentUser, so both must be set in onCreate.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.billing.ViewIds
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.DebugLog
import app.progress.DialogPopups
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.getSettings
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.jalranix.app_fr.R
import com.google.android.gms.tasks.Task

class Activity_Signup : AppCompatActivity() {

    /**
     * Built in initGoogleSignIn. It supplies the picker intent and is signed out again when the
     * Firebase step fails.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var firebaseAuth: FirebaseAuth
    /**
     * Becomes true only in the success branch of onFirebaseAuthComplete.
     */
    private var signedIn = false
    /**
     * Null until Firebase sign-in succeeds, then holds firebaseAuth.currentUser.
     */
    private var firebaseUser: FirebaseUser? = null
    private lateinit var popupUtils: DialogPopups
    /**
     * Loaded or created in onCreate. The success path updates it with the Google email and writes
     * the same object to settings, the repository and preferences.
     */
    private lateinit var currentUser: UserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the helpers below look up views by id.
        setContentView(R.layout.activity_signup)
        initGoogleSignIn()
        loadBackgroundImage()
        setupClickListeners()
        val frameLayout: FrameLayout = findViewById(ViewIds.uiPopupContainer)
        popupUtils = DialogPopups(this, frameLayout)
        // The record is read here, so a later sign-in changes this in-memory copy rather than
        // fetching a new one.
        currentUser = getSettings(this).getOrCreateUserRecord()
    }

    private fun loadBackgroundImage() {
        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .circleCrop()
            .into(findViewById<ImageView>(ViewIds.signupBagImage))
    }

    private fun setupClickListeners() {
        val signupButton: Button = findViewById(ViewIds.signupButton)
        signupButton.setOnClickListener { view -> onSignupClick(this, view) }

        val loginButton: Button = findViewById(ViewIds.loginButton)
        loginButton.setOnClickListener { view -> onLoginClick(this, view) }

        val termsButton: TextView = findViewById(ViewIds.termsButton)
        termsButton.setOnClickListener { view -> onTermsClick(this, view) }
    }

    private fun onSignupClick(activity: Activity_Signup, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        activity.startGoogleSignIn()
        val preferencesStore = PreferencesStore(activity)
        // This runs right after the picker is launched, before any sign-in result exists. It
        // therefore happens whether or not sign-in later succeeds.
        preferencesStore.markUpdated()
    }

    private fun onLoginClick(activity: Activity_Signup, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        val navigator = ActivityNavigator(activity)
        navigator.openMainMinimal()
    }

    private fun onTermsClick(activity: Activity_Signup, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink))
        val navigator = ActivityNavigator(activity)
        navigator.openCgv()
    }

    private fun startGoogleSignIn() {
        // The waiting popup stays up across the picker. hidePopup is called only in the success
        // branch of onFirebaseAuthComplete.
        popupUtils.showSignupWaiting()
        val intent = googleSignInClient.signInIntent
        // The result comes back in onActivityResult, matched by RC_SIGN_IN.
        startActivityForResult(intent, RC_SIGN_IN)
    }

    private fun initGoogleSignIn() {
        // Requesting an ID token for the web client id is what makes account.idToken available to
        // GoogleAuthProvider.getCredential later.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))


            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        firebaseAuth = FirebaseAuth.getInstance()
    }

    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        DebugLog.log(this, "FOLLOW - firebaseAuthWithGoogle:" + account.id!!)


        // No access token is passed, so Firebase signs in with the ID token alone.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        // Passing the activity scopes the listener to its lifecycle, so the callback runs on this
        // activity's main thread.
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                onFirebaseAuthComplete(
                    this,
                    task
                )
            }

    }

    private fun onFirebaseAuthComplete(
        activity: Activity_Signup,
        task: Task<*>
    ) {

        if (task.isSuccessful) {

            activity.firebaseUser = firebaseAuth.currentUser
            activity.signedIn = true

            // If the Firebase user has no email, the record gets the literal "unknown" instead.
            val email = if (activity.firebaseUser!!.email != null)
                activity.firebaseUser!!.email!! else "unknown"
            // The email is applied before setUserRecord, so settings, updateUser and
            // saveCurrentUserId all receive the updated record.
            activity.currentUser.applyGoogleSignIn(email)
            val settings = getSettings(activity)
            settings.setUserRecord(activity.currentUser)

            DebugLog.log(
                activity,
                "FOLLOW - auth firebase user mail: " + email
                        + " - oCurUser mail : " + activity.currentUser.email
            )

            val userRepository = UserRepository(activity)
            userRepository.updateUser(activity.currentUser)

            val preferencesStore = PreferencesStore(activity)
            preferencesStore.saveCurrentUserId(activity.currentUser)

            activity.popupUtils!!.hidePopup()

            val navigator = ActivityNavigator(activity)
            navigator.openHomeScreen()
        } else {
            // Clearing the Google session means the next signup tap starts a fresh Google sign-in
            // rather than reusing the cached account.
            activity!!.googleSignInClient!!.signOut()

            val task_exception: Exception? = task.exception


            val message: String


            message =
                ("Une erreur est survenue : "
                        + task_exception?.localizedMessage +
                        ". Contacte-nous si besoin: contact@support.example")

            activity.popupUtils!!.showOkPopup(
                message
            )
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RC_SIGN_IN is handled here; other request codes just go through super.
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try{
                DebugLog.log(this, "FOLLOW - google sign in successful")
                // getResult throws ApiException when the Google step did not produce an account,
                // so the catch below handles it.
                val account = task.getResult(ApiException::class.java)!!

                firebaseAuthWithGoogle(account)
            }
            catch(error : ApiException) {
                // Every ApiException gets this same connectivity message, whatever its status
                // code.
                val message : String = "Vérifie ta connexion internet"
                popupUtils.showOkPopup(message
                )
            }
        }
    }

    companion object {

        /** Request code for the Google sign-in intent.  */
        private const val RC_SIGN_IN = 9001
    }

}
