/*
 * Shows a gift screen whose list comes from TravelAdapter, and runs two flows that the adapter
 * starts through its callbacks. Sign-in opens the Google chooser with request code 9001.
 * onActivityResult turns the chosen account into a Firebase credential, and onAuthTaskCompleted
 * marks the user signed in and refreshes the adapter. Upload reads a small JSON file from a
 * month-based Firebase Storage folder and draws random numbers from its probability value. Each
 * flow reports progress and errors in the single popupContainer, which hidePopup clears.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TravelAdapter
import app.billing.ViewIds
import app.model.Language
import app.progress.DebugLog
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.R
import org.json.JSONObject
import com.google.android.gms.tasks.Task
import java.util.Calendar
import java.util.Locale

class Activity_Travel : AppCompatActivity() {

    /**
     * Created in setupRecyclerView; stays null until onCreate has run that step.
     */
    private var travelAdapter: TravelAdapter? = null
    private var blinkAnimation: Animation? = null
    private var settingsData: app.model.Language = Language()

    /**
     * Set by initGoogleSignIn, which onCreate runs before the adapter exists, so no callback can
     * reach it uninitialised.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    private var firebaseUser: FirebaseUser? = null

    /**
     * Only copied into the adapter when it is built; later sign-in changes are pushed with
     * setSignedIn. isUploaded is never set to true here.
     */
    private var isSignedIn = false
    private var isUploaded = false

    private fun initGiftScreen() {
        findViewById<TextView>(ViewIds.titleText).setText("Ton cadeau".uppercase(Locale.getDefault()))
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
        val continueBtn = findViewById<Button>(ViewIds.continueButton)
        continueBtn.setOnClickListener { view ->
            onContinueClicked(view)
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets the flag values as they are at creation, both false.
        travelAdapter = TravelAdapter(this, isSignedIn, isUploaded)
        travelAdapter?.setSignInClickListener(object : TravelAdapter.SignInClickListener {
            override fun onSignInClick() {
                startGoogleSignIn()
            }
        })
        travelAdapter?.setUploadClickListener(object : TravelAdapter.UploadClickListener {
            override fun onUploadClick() {
                uploadTravelProgress()
            }
        })

        val layoutManager = LinearLayoutManager(this)
        // Each lookup uses a safe call, so a layout without this view skips the setup silently.
        findViewById<RecyclerView>(ViewIds.recyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.recyclerView)?.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter = travelAdapter
    }

    private fun initGoogleSignIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        auth = FirebaseAuth.getInstance()
    }

    private fun showWaitingPopup(action: String) {
        val inflater = layoutInflater
        // The container is passed only for layout params; attachToRoot is false and the view is
        // added by hand below.
        val view = inflater.inflate(R.layout.popup_waiting, findViewById(ViewIds.popupContainer), false)

        // Any action other than signin or upload keeps the layout's default texts.
        if (action == "signin") {
            view.findViewById<TextView>(ViewIds.waitingTitle).text = "Connexion...".uppercase(Locale.getDefault())
            view.findViewById<TextView>(ViewIds.waitingLine1).text = "Vérification de l'existence"
            view.findViewById<TextView>(ViewIds.waitingLine2).text = "d'un compte"
        } else if (action == "upload") {
            view.findViewById<TextView>(ViewIds.waitingTitle).text = "Transmission...".uppercase(Locale.getDefault())
            view.findViewById<TextView>(ViewIds.waitingLine1).text = "Envoi de ta progression"
            view.findViewById<TextView>(ViewIds.waitingLine2).text = "pour vérification"
        }

        // Clearing first keeps a single popup in the container.
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
    }

    private fun hidePopup() {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        // Hides with INVISIBLE, while the error popup buttons use GONE.
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.INVISIBLE
    }

    /**
     * This adds to the container without clearing it. Every caller runs hidePopup first, so the
     * error popup does not stack on top of the waiting popup.
     */
    private fun showErrorPopup(message: String) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_ok, findViewById(ViewIds.popupContainer), false)
        view.findViewById<TextView>(ViewIds.popupMessage).text = (message as CharSequence).trim()
        view.findViewById<TextView>(ViewIds.popupTitleText).text = "Erreur".uppercase(Locale.getDefault())
        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(view.findViewById<ImageView>(ViewIds.popupImage))

        view.findViewById<TextView>(ViewIds.okButton).setOnClickListener { v ->
            onErrorPopupOk(v)
        }
        view.findViewById<FrameLayout>(ViewIds.popupBackground).setOnClickListener { v ->
            onErrorPopupClose(v)
        }

        findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE

        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(fadeIn)
    }

    private fun startGoogleSignIn() {
        // A second tap after a successful sign-in does nothing. Taps before that each open the
        // chooser again.
        if (!isSignedIn) {
            showWaitingPopup("signin")
            val signInIntent = googleSignInClient.signInIntent
            // 9001 must match the check in onActivityResult.
            startActivityForResult(signInIntent, 9001)
        }
    }

    private fun authenticateWithGoogle(account: com.google.android.gms.auth.api.signin.GoogleSignInAccount) {
        // account.id is force-unwrapped, so an account without an id throws here before Firebase
        // is called.
        DebugLog.log(this, "firebaseAuthWithGoogle:" + account.id!!)
        // The ID token is there because initGoogleSignIn asked for it with requestIdToken.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task -> onAuthTaskCompleted(task) }
    }

    private fun onAuthTaskCompleted(task: Task<*>) {
        if (task.isSuccessful) {
            firebaseUser = auth.currentUser
            isSignedIn = true
            travelAdapter?.setSignedIn(true)
            // Rebinds every row so the list shows the signed-in state.
            travelAdapter?.notifyDataSetChanged()
            hidePopup()
        } else {
            hidePopup()
            showErrorPopup("Une erreur est survenue : " + task.exception?.localizedMessage + ". Contacte-nous si besoin: contact@support.example")
        }
    }

    private fun uploadTravelProgress() {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val now = Calendar.getInstance()
        val currentYear = now[Calendar.YEAR]
        // Calendar.MONTH is zero-based, so March (2) becomes 3 and the folder is travels_3_
        // followed by the year.
        val currentMonth = now[Calendar.MONTH] + 1
        val folderName = "travels_${currentMonth}_$currentYear"
        // Inclusive range, 1 to 10000, so the path is voyage_1.txt up to voyage_10000.txt.
        val randomId = (1..10000).random()
        val fileName = "voyage_$randomId.txt"
        val travelRef = storageRef.child("$folderName/$fileName")

        // Files larger than 4096 bytes fail the download and go to onStorageError, as does a
        // missing file.
        travelRef.getBytes(4096)
            .addOnSuccessListener { bytes -> onProbabilityLoaded(bytes) }
            .addOnFailureListener { exception -> onStorageError(exception) }
    }

    private fun onProbabilityLoaded(bytes: ByteArray) {
        val jsonString = String(bytes, kotlin.text.Charsets.UTF_8)
        // JSONObject throws on malformed text, and getInt throws if probability is missing or not
        // a number.
        val jsonObject = JSONObject(jsonString)
        val probability = jsonObject.getInt("probability")
        // The range is empty when probability is below 1, and random() then throws. With
        // probability 5, each draw is one of 1 to 5.
        val chosenValue = (1..probability).random()
        val luckyValue = (1..probability).random()
    }

    private fun onStorageError(exception: Exception) {
        hidePopup()
        // Shows the storage message as is, without the contact line added to the sign-in errors.
        showErrorPopup("Une erreur est survenue : " + exception.localizedMessage)
        if (exception.message.isNullOrEmpty()) return
        if (exception.message!!.contains("not exist")) {
        }
    }

    private fun goToMain() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun onContinueClicked(view: View) {
        findViewById<ImageButton>(ViewIds.continueIcon).startAnimation(blinkAnimation)
        goToMain()
    }

    private fun onErrorPopupOk(view: View) {
        // The OK button and the background tap both remove the popup and take the container out of
        // layout.
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
    }

    private fun onErrorPopupClose(view: View) {
        findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
    }

    // ====== Activity result ======

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9001) {
            // getResult throws ApiException when the chooser was cancelled or sign-in failed; that
            // case is turned into the error popup.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // A null result would throw outside the ApiException catch.
                val account = task.getResult(ApiException::class.java)!!
                authenticateWithGoogle(account)
            } catch (e: ApiException) {
                hidePopup()
                showErrorPopup("Une erreur est survenue : ${e.localizedMessage}. Contacte-nous si besoin: contact@support.example")
            }
        }
    }

    // ====== onCreate ======

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)
        settingsData = app.progress.getSettings(this).loadLanguage()
        // Sign-in setup runs before the adapter is built, since the adapter callbacks use
        // googleSignInClient and auth.
        initGoogleSignIn()
        initGiftScreen()
        setupRecyclerView()
    }

    companion object
}
