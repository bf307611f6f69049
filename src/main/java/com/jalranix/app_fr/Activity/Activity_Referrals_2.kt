/*
 * Generates, stores, shares and checks short daily referral codes for an Android screen, and
 * grants a reward when a friend's code is accepted. In onCreate, initDateState, ensureUserCode and
 * loadSavedReferralCode must run in that order: the first sets the date-derived values, the second
 * sets the user's two personal letters, and the third needs both to build and store today's
 * eight-character code. A friend's code typed into the input popup passes through an attempt
 * limiter and then submitEnteredCode. After a two-second waiting popup, it ends either in an info
 * popup or in applyReferralCode, which records the code, grants the reward, refreshes the list and
 * shows the reward popup. Popups share the ui_popup_container FrameLayout, and each new one mostly
 * replaces the last.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import app.adapters.ReferenceLevelsAdapter
import app.model.CodedLabel
import app.model.Language
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.UserRepository
import app.progress.getSettings
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class Activity_Referrals_2 : AppCompatActivity() {

    /**
     * After initDateState these hold derived values, not the calendar's year, month and day, and
     * both building and checking codes read them.
     */
    private var year = 0
    private var month = 0
    private var day = 0

    /**
     * Set once in initDateState from the day of the month and read by both generateReferralCode
     * and isValidReferralCode, so both use the same layout on a given day.
     */
    private var formatIndex = 0  // selects one of the four code layouts in buildReferralCode()

    private var referralAdapter: ReferenceLevelsAdapter? = null
    /**
     * Pools of values that generateReferralCode picks from at random, one from each list;
     * isValidReferralCode tries all 8 × 8 × 8 = 512 combinations, so a code built from any pick is
     * accepted.
     */
    private val listX: List<Int> = listOf(3, 11, 15, 16, 27, 31, 38, 39)
    private val listY: List<Int> = listOf(5, 8, 18, 19, 28, 30, 42, 55)
    private val listZ: List<Int> = listOf(1, 4, 5, 9, 13, 15, 16, 20)

    /**
     * Holds the built code with the two personal letters already inserted; it is handed to the
     * adapter, shared, and compared in submitEnteredCode.
     */
    private var myReferralCode = ""  // a referral code considered "valid" for today only
    /**
     * The user's two personal letters, read from userData.userPrefix; insertCodePrefix needs at
     * least two characters here.
     */
    private var trailingCode = ""

    /**
     * Replaced in onCreate by the stored record, then changed in place and written back through
     * both getSettings() and UserRepository.
     */
    private var userData = UserAccount()
    private var langData = Language()


    /**
     * Kept so a new sound can release the previous player, and so onDestroy can free it.
     */
    private var successPlayer: MediaPlayer? = null


    /* +--------------------------------------------------+ */
    /* |   derives the year, month and day values mixed   | */
    /* |   into the 6-character referral codes from       | */
    /* |   today's date                                   | */
    /* +--------------------------------------------------+ */
    private fun initDateState() {

        // +---------------------------------------------+
        formatIndex = LanguageHelper.modulo(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 4) // used to define the 6-character string in buildReferralCode()
        // +---------------------------------------------+

        year = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
        month = Calendar.getInstance().get(Calendar.MONTH) + 1
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // The calendar values are copied first because year, month and day are overwritten one
        // after another below.
        val today = day
        val currentYear = year
        val currentMonth = month
        // With currentYear 2000, currentMonth 3 and today 7: year becomes 1997, month becomes
        // advanceDateUnit of 3 + 1997 − 7 = 1993, which is 1993 % 12 + 1 = 2, and day becomes
        // advanceDateUnit of 2 + 7 × 3 = 23, which is 24.
        year = currentYear - currentMonth
        month = advanceDateUnit("month", currentMonth + year - today)
        // This uses the already updated month but the still unchanged calendar day, because day is
        // assigned only after the right side is evaluated.
        day = advanceDateUnit("day", month + day * 3)
    }

    // ensures day in [1..30] and month in [1..12]
    private fun advanceDateUnit(unit: String, value: Int): Int {
        // Any unit other than "day" or "month" is returned unchanged.
        var n = value
        if (unit == "day") {
            // The remainder gives 0 to 29, and the increment below moves it to 1 to 30. Kotlin's %
            // keeps the sign, so this range holds only for non-negative input, which is what both
            // callers in initDateState pass.
            n %= 30
        } else if (unit == "month") {
            n %= 12
        } else {
            return n
        }

        // The prefix increment shifts a remainder of 0 to 1, so 30 gives 1 and 29 gives 30.
        return ++n
    }



    /* +--------------------------------------------------+ */
    /* |   builds today's valid referral code candidate   | */
    /* |   from the current date values                   | */
    /* +--------------------------------------------------+ */
    private fun generateReferralCode(): String {
        // +----------------------------------------------+
        val idxA = listX.shuffled().first()
        // shuffled().first() picks one element of each pool at random, so two calls on the same
        // day can give different codes, and all of them pass validation.
        val idxB = listY.shuffled().first()
        val idxC = listZ.shuffled().first()
        // +----------------------------------------------+
        return buildReferralCode(formatIndex, idxB, idxA, idxC)
    }


    /* +-------------------------------------------------------+ */
    /* |   confirms the entered code matches today's candidate | */
    /* |   only - any other date's code is rejected            | */
    /* +-------------------------------------------------------+ */
    private fun isValidReferralCode(code: String): Boolean {
        // +---------------------------------------------------+
        if (code.length != 8) return false
        // +---------------------------------------------------+
        val digitsOnly = stripCodeSeparators(code)

        // Each candidate is rebuilt with this device's current formatIndex, year, month and day,
        // so only a code built from the same derived values can match.
        for (idxB in listY) {
            for (idxA in listX) {
                for (idxC in listZ) {
                    // The argument order (idxB, idxA, idxC) matches the one in
                    // generateReferralCode, so listY feeds idxB and listX feeds idxA in both
                    // places.
                    if (digitsOnly == buildReferralCode(formatIndex, idxB, idxA, idxC)) {
                        return true
                    }
                }
            }
        }

        return false
    }


    /**
     * Joins six pieces from LanguageHelper.letterChar and digitChar, built from the derived date
     * values and the three picked indices, in an order that depends on index.
     */
    private fun buildReferralCode(
        index: Int,
        idxB: Int,
        idxA: Int,
        idxC: Int
    ): String
    {
        var longCode = ""

        // Each branch puts the same six inputs in a different order and uses letters or digits
        // differently, so the same inputs give a different string for each formatIndex.
        when( index ) {
            0 -> {

                longCode = LanguageHelper.letterChar(year)     +
                        LanguageHelper.letterChar(idxA)    +
                        LanguageHelper.digitChar(day)     +
                        LanguageHelper.digitChar(idxB)     +
                        LanguageHelper.digitChar(idxC)     +
                        LanguageHelper.letterChar(month)
            }
            1 -> {

                longCode = LanguageHelper.digitChar(  idxC ) +
                        LanguageHelper.letterChar( year ) +
                        LanguageHelper.letterChar( idxB ) +
                        LanguageHelper.digitChar( day ) +
                        LanguageHelper.letterChar( month ) +
                        LanguageHelper.digitChar(  idxA )
            }
            2 -> {

                longCode = LanguageHelper.letterChar( idxB ) +
                        LanguageHelper.letterChar( day ) +
                        LanguageHelper.digitChar(  idxA ) +
                        LanguageHelper.letterChar( year ) +
                        LanguageHelper.digitChar( idxC ) +
                        LanguageHelper.letterChar(  month )
            }
            else -> {

                // The else branch handles every index other than 0, 1 and 2, not only 3.
                longCode = LanguageHelper.digitChar(  year ) +
                        LanguageHelper.digitChar(  idxC ) +
                        LanguageHelper.letterChar( idxB ) +
                        LanguageHelper.letterChar( idxA )  +
                        LanguageHelper.letterChar( day ) +
                        LanguageHelper.letterChar( month )
            }
        }

        return longCode
    }




    /* +--------------------------------------------------+ */
    /* |   removes the two personal letters inserted by   | */
    /* |   insertCodePrefix() so the rest of the code can | */
    /* |   be compared                                    | */
    /* +--------------------------------------------------+ */
    private fun stripCodeSeparators(code: String): String {
        // Removes the characters that insertCodePrefix added, without checking them, so a friend's
        // code passes whatever their own personal letters are.
        val clean = StringBuilder(code)
        // Index 5 is deleted before index 2, so the first deletion does not shift the position of
        // the second; "abXcdYef" becomes "abXcdef" and then "abcdef".
        clean.deleteCharAt(5)
        clean.deleteCharAt(2)
        return clean.toString()
    }



    /* +--------------------------------------------------+ */
    /* |   the two letters personal to this user, picked  | */
    /* |   at random and saved when none are stored yet   | */
    /* +--------------------------------------------------+ */
    private fun ensureUserCode() {
        // +------------------------------------------+
        trailingCode = userData.userPrefix
        // +------------------------------------------+

        if(trailingCode.isEmpty()) {

            // Two independent picks from 0 to 25 are passed to letterChar, so both letters can be
            // the same.
            val posX = (0..25).shuffled().first()
            val posY = (0..25).shuffled().first()

            trailingCode = LanguageHelper.letterChar(posX) + LanguageHelper.letterChar(posY)
            userData.userPrefix = trailingCode


            // The new prefix is written both to the settings record and to the repository, so
            // later launches find it and do not pick new letters.
            this.getSettings().setUserRecord( userData)
            (UserRepository(this)).updateUser( userData)
        }
    }




    /* +--------------------------------------------------+ */
    /* |   reuses the stored referral code when it was    | */
    /* |   made today, else builds and stores a new one   | */
    /* +--------------------------------------------------+ */
    private fun loadSavedReferralCode() {

        // +------------------------------------------+
        val myPrefs = getSharedPreferences("jalranix", Context.MODE_PRIVATE)

        // Despite the names, currentDay holds the month number (1 to 12) and currentMonth holds
        // the day of the month.
        val currentDay: Int = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentMonth: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // The key is the day of the month, then "_", then the month, so the seventh day of month 3
        // gives "7_3". saveReferralCode stores the same string.
        val referralDate = "$currentMonth" + "_" + currentDay.toString()
        // +------------------------------------------+

        val referralCodeObjString = myPrefs.getString("referralCode", null)


        // With no stored entry, a new code is built and stored, just as when the stored key is
        // stale.
        if (referralCodeObjString != null) {
            // JSONObject throws on malformed text, and get("validityDate") throws if the key is
            // missing; nothing here catches either.
            val referralCodeObj = JSONObject(referralCodeObjString)

            // The stored value is compared as a string with today's key. On a match, the code made
            // earlier today is reused, so the shared code stays the same across launches on one
            // day.
            if (referralCodeObj.get("validityDate") == referralDate) {
                myReferralCode = referralCodeObj.getString("code")
            } else {
                // The stored entry is from another day, so a new random candidate gets the
                // personal letters and is then saved under today's key.
                myReferralCode = insertCodePrefix(generateReferralCode())
                saveReferralCode(referralDate)
            }
        } else {
            myReferralCode = insertCodePrefix( generateReferralCode())
            saveReferralCode(referralDate)
        }
    }


    /**
     * Inserts the first personal letter at index 2 and the second at index 5. substring throws if
     * trailingCode has fewer than two characters, which is why ensureUserCode runs first.
     */
    private fun insertCodePrefix(code: String): String {
        // +------------------------------------------+
        val trail1 = trailingCode.substring(0, 1)
        val trail2 = trailingCode.substring(1, 2)
        // +------------------------------------------+
        val copy = StringBuilder(code)
        // The second insert is made in the already lengthened string: "abcdef" with letters X and
        // Y becomes "abXcdef" and then "abXcdYef", eight characters.
        copy.insert(2, trail1)
        copy.insert(5, trail2)
        return copy.toString()
    }



    /* +--------------------------------------------------+ */
    /* |   stores the freshly built code in preferences   | */
    /* |   tagged with today's date so it is reused until | */
    /* |   the day rolls over                             | */
    /* +--------------------------------------------------+ */
    private fun saveReferralCode(referralDate: String) {

        // Uses the same preferences file and key that loadSavedReferralCode reads.
        val myPrefs = getSharedPreferences("jalranix", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = myPrefs.edit()

        // +------------------------------------------+
        val referralCodeObj = JSONObject()
        // myReferralCode must already hold the new code with its letters before this is called;
        // both callers assign it just before.
        referralCodeObj.put("code", myReferralCode)
        referralCodeObj.put("validityDate", referralDate)
        // +------------------------------------------+

        editor.putString("referralCode", referralCodeObj.toString())
        // apply() writes in the background, while the value in memory is updated at once.
        editor.apply()
    }


    /**
     * Loads the user and language records, prepares today's code, then builds the header and the
     * list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_referrals_2)

        // + ----------------------------------- +
        userData = this.getSettings().getOrCreateUserRecord()
        langData = this.getSettings().resolveOffer()
        // + ----------------------------------- +

        initDateState()
        // Must come before loadSavedReferralCode, because insertCodePrefix reads trailingCode.
        ensureUserCode()
        // Must come before setupReferralList, which passes myReferralCode to the adapter.
        loadSavedReferralCode()

        // +---------------------------------------------+
        setupHeader()
        setupReferralList()
        // +---------------------------------------------+
        DebugLog.log(this, "FOLLOW - valid code : ${generateReferralCode()}")
    }



    /* +--------------------------------------------------+ */
    /* |   configures list of referred friends            | */
    /* +--------------------------------------------------+ */
    private fun setupReferralList() {

        // +------------------------------------------+
        referralAdapter = ReferenceLevelsAdapter(this,
                                                langData,
                                                myReferralCode,
                                                userData)
        // +------------------------------------------+
        // setup listeners for the adapter
        // +------------------------------------------+
        referralAdapter?.setAddFriendListener(object : ReferenceLevelsAdapter.AddFriendListener {
            // Both adapter callbacks only route to this activity's methods; the adapter decides
            // when they fire.
            override fun onAddFriendClicked() {
                showCodeInputPopup()
            }
        })

        // +------------------------------------------+
        referralAdapter?.setShareCodeListener(object : ReferenceLevelsAdapter.ShareCodeListener {
            override fun onShareCodeClicked() {
                shareReferralCode()
            }
        })
        // +------------------------------------------+

        val mLayoutManager = LinearLayoutManager(this)
        // The nullable lookups mean that if the list view is missing from the layout, the adapter
        // is not attached and nothing throws.
        findViewById<RecyclerView?>(R.id.referrals_list)?.layoutManager = mLayoutManager
        findViewById<RecyclerView?>(R.id.referrals_list)?.setHasFixedSize(true)
        findViewById<RecyclerView?>(R.id.referrals_list)?.adapter = referralAdapter

    }



    /* +--------------------------------------------------+ */
    /* |   wires the back button and updates the title    | */
    /* |   for the referrals screen                       | */
    /* +--------------------------------------------------+ */
    private fun setupHeader() {
        // The popup container starts hidden, and each popup method makes it visible again.
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE

        val title = findViewById<TextView>(R.id.CatName)
        title.text = "Invite des amis".uppercase( Locale.getDefault() )

        findViewById<Button>(R.id.back_button).setOnClickListener{
            // The blink plays on the icon while openMainScreen starts at once and finishes this
            // screen.
            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageButton>( R.id.back_icon ).startAnimation(animation)

            openMainScreen()
        }
    }


    /* +--------------------------------------------------+ */
    /* |   shares the referral code via standard Android  | */
    /* |   share sheet                                    | */
    /* +--------------------------------------------------+ */
    private fun shareReferralCode() {

        // The message includes the personal letters, so it is the full eight-character code that a
        // friend types in.
        val message = "Voici mon code pour l'application Jalranix : $myReferralCode" +
                ". Il est valable qu'aujourd'hui."


        // ACTION_SEND with text/plain offers any app that accepts shared text; the chooser lists
        // them.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)

        startActivity(Intent.createChooser(shareIntent, "Share Link"))
    }



    /* +--------------------------------------------------+ */
    /* |   shows an input popup so the user can type the  | */
    /* |   code of the friend who referred them           | */
    /* +--------------------------------------------------+ */
    private fun showCodeInputPopup() {
        // +--------------------------------+
        // | inflates popup_ref_input       |
        // +--------------------------------+
        val popup = layoutInflater.inflate(
            R.layout.popup_ref_input,
            findViewById<FrameLayout?>(R.id.ui_popup_container),
            false)

        popup.findViewById<TextView>(R.id.CatName).text =
                "Parrainage".uppercase( Locale.getDefault() )

        popup.findViewById<TextView>(R.id.ok).text = "Entre le code de ton ami :"
        popup.findViewById<EditText>(R.id.code).hint = "ex: PAA5Y123"

        // +------------------------------------------+
        Glide.with(this.applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into( popup.findViewById<ImageView>(R.id.icon))


        // Cancel hides the keyboard before clearing the container, while the EditText may still
        // have focus.
        popup.findViewById<Button>(R.id.cancel).setOnClickListener{
            hideKeyboard()
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }


        // getSettings().sinceTime marks the start of an attempt window, and
        // getSettings().updatedAt is used as the number of attempts made in it.
        popup.findViewById<Button>(R.id.send).setOnClickListener {
            var isClicker = false
            // A zero sinceTime means no window has started yet, so one starts now with the count
            // at 0.
            if( this.getSettings().sinceTime == 0L ) {
                resetAttemptCounter()
            } else if( this.getSettings().updatedAt >= 3 ) {
                // Elapsed time is counted from the start of the window, not from the last attempt.
                // Integer division makes m whole minutes, so m < 2 means under 120 seconds.
                val ms = System.currentTimeMillis() - this.getSettings().sinceTime
                val s = ms / 1000
                val m = s / 60

                // For example, three submissions in the first minute bring the count to 3; a
                // fourth at 90 seconds is blocked, while one at 130 seconds starts a new window
                // and goes ahead.
                if(m < 2) isClicker = true
                else resetAttemptCounter()
            }

            if( isClicker ) {
                showInfoPopup("Trop de tentatives. Attends quelques minutes avant de réessayer.")
            } else {
                // The count rises only for submissions that go through; a blocked tap does not add
                // to it.
                this.getSettings().updatedAt += 1
                val inputRefCode =  popup.findViewById<EditText>(R.id.code).text.toString()
                submitEnteredCode(inputRefCode)
            }
        }

        // The input popup is added without clearing the container, while the info, waiting and
        // reward popups clear it before adding.
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE

        val animation = AnimationUtils
            .loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)

    }



    /* +--------------------------------------------------+ */
    /* |   hides the soft keyboard if it is open          | */
    /* +--------------------------------------------------+ */
    private fun hideKeyboard() {
        // only when a view has focus
        val view = this.currentFocus
        // Without a focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            // Gets the InputMethodManager from the system services and asks it to hide the
            // keyboard for the focused view's window.
            val imm = getSystemService( android.content.Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }



    /* +--------------------------------------------------+ */
    /* |   validates a submitted code and applies the     | */
    /* |   reward when it matches today's candidate       | */
    /* |   note - isValidReferralCode() handles incomplete| */
    /* |   codes                                          | */
    /* +--------------------------------------------------+ */
    private fun submitEnteredCode(code: String) {

        // The user's own code is checked first by exact string match, so it is refused with a hint
        // instead of being validated.
        if( code == myReferralCode ) {
            showInfoPopup("Ceci est ton code. " +
                    "Pour parrainer un ami, il faut entrer le code de ton ami.")

        } else {

            // A code of any length other than 8 is invalid before any candidate is built.
            val isValid = isValidReferralCode(code)
            // The used-codes list is only checked for a valid code, so an invalid code falls to
            // the "invalid" message.
            val usedRefCode = if( isValid ) {
                userData.isRefCodeUsed(code)
            }else false


            // simulate waiting ( to show the second popup )
            Handler().postDelayed({

                // Inside the delayed block, an already used code is checked before validity, so a
                // reused valid code gets the "already used" message and no reward.
                if (usedRefCode) {
                    showInfoPopup("Code déjà utilisé")

                } else if (isValid) {
                    applyReferralCode(code)

                } else
                    showInfoPopup("Code entré invalide")
            }, 2000)

            // This runs right after the delayed block is posted, so the waiting popup shows first;
            // two seconds later the info or reward popup replaces it.
            showVerifyingPopup()
        }

    }



    /* +--------------------------------------------------+ */
    /* |   shows a plain OK popup with the supplied msg   | */
    /* +--------------------------------------------------+ */
    private fun showInfoPopup(msg: String) {
        // The keyboard is hidden first, because the input popup that had focus is about to be
        // removed.
        hideKeyboard()
        // +----------------------------+
        val popup = layoutInflater.inflate(R.layout.popup_ok, null)
        // +----------------------------+

        popup.findViewById<TextView>(R.id.ok).text = msg.capitalize()
        // The message text is passed through capitalize(), so its first letter is upper case.
        popup.findViewById<TextView>(R.id.CatName).text =
            "Information".uppercase( Locale.getDefault() )

        // +------------------------------------------+
        Glide.with(this.applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into( popup.findViewById<ImageView>(R.id.icon))


        // Both the OK text and the popup's outer frame close the popup by clearing and hiding the
        // container.
        popup.findViewById<TextView>(R.id.mdp).setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }

        popup.findViewById<FrameLayout>(R.id.popMenu).setOnClickListener {
            findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
            findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
        }


        // Clearing first makes this popup replace whatever is shown, including the waiting popup.
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE

        val animation = AnimationUtils
            .loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)
    }



    /* +--------------------------------------------------+ */
    /* |   shows the waiting popup while the referral     | */
    /* |   code is being verified (fake 2-second wait)    | */
    /* +--------------------------------------------------+ */
    private fun showVerifyingPopup() {
        // The waiting popup has no close button; it stays until the delayed block in
        // submitEnteredCode replaces it.
        hideKeyboard()
        // +----------------------------+----------------+
        val popup = layoutInflater.inflate(
            R.layout.popup_waiting,
            findViewById<FrameLayout?>(R.id.ui_popup_container),
            false)
        // +----------------------------+----------------+
        popup.findViewById<TextView>(R.id.waitingTitle).text =
            "Vérification".uppercase(Locale.getDefault())

        // Only display text; no request is made while this popup is shown.
        popup.findViewById<TextView>(R.id.waitingLine1).text = "Envoi du code au serveur"
        popup.findViewById<TextView>(R.id.waitingLine2).text = "pour vérification"

        // Replaces the input popup that was in the container.
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)
        findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.VISIBLE
    }




    /* +--------------------------------------------------+ */
    /* |   shows the success popup with current and next  | */
    /* |   reward                                         | */
    /* +--------------------------------------------------+ */
    private fun showRewardPopup() {
        // Only applyReferralCode calls this, after the reward has been granted.
        hideKeyboard()
        // +----------------------------+----------------+
        val popup = layoutInflater.inflate(
            R.layout.popup_ref_success,
            findViewById<FrameLayout?>(R.id.ui_popup_container),
            false)
        // +----------------------------+----------------+
        popup.findViewById<TextView>(R.id.success_title).text =
                "Ami parrainé !".uppercase(Locale.getDefault())


        // Uses the same referralCount and sourceLanguage as grantReferralReward, so the label
        // shown is the reward just applied.
        val rewardChar = LanguageHelper.getCertificateReward(
                        userData.referralCount,
                        langData.sourceLanguage
                )

        // The next tier is found by asking for referralCount + 1.
        val nextRewardChar = LanguageHelper.getCertificateReward(
                        userData.referralCount + 1,
                        langData.sourceLanguage
                )

        popup.findViewById<TextView>(R.id.reward_intro).text =
            "Pour te remercier, tu reçois :"
        popup.findViewById<TextView>(R.id.ht).text = rewardChar.label
        // The progress bar is set to a fixed 20, not derived from the count.
        popup.findViewById<ProgressBar>(R.id.barre).progress = 20

        // Below 15 referrals the next gift is shown; from 15 on, the popup says all gifts are
        // unlocked and the second line is cleared.
        if( userData.referralCount < 15 ) {
            popup.findViewById<TextView>(R.id.extra1).text = "Prochain cadeau :"
            popup.findViewById<TextView>(R.id.extra2).text = nextRewardChar.label
        } else {
            popup.findViewById<TextView>(R.id.extra1).text = "Tu as débloqué tous les cadeaux"
            popup.findViewById<TextView>(R.id.extra2).text = ""
        }

        // The go button opens the lottery screen only when the lottery score for this course is at
        // least 50, the cap set in grantReferralReward; otherwise it just closes the popup.
        popup.findViewById<Button>(R.id.go).setOnClickListener {

            // Reads the score after grantReferralReward, so a kms_won reward is already counted.
            if( userData.getLanguageLotteryScore( langData.courseCode ) >= 50 ) {
                openLotteryScreen()
            } else {
                findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
                findViewById<FrameLayout>(R.id.ui_popup_container).visibility = View.GONE
            }
        }

        // Visibility is not set here, because the container is still visible from the waiting
        // popup this replaces.
        findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        findViewById<FrameLayout>(R.id.ui_popup_container).addView(popup)


        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
        findViewById<FrameLayout>(R.id.ui_popup_container).startAnimation(animation)

        // The same Animation object is started on both the photo and the title, so they zoom in
        // together with an overshoot.
        val animation2: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in)
        animation2.interpolator = OvershootInterpolator()

        popup.findViewById<ImageView>(R.id.photo).startAnimation(animation2)

        popup.findViewById<TextView>(R.id.success_title).startAnimation(animation2)
    }


    /**
     * Releases any earlier player before making a new one, so repeated successes do not leave
     * players open.
     */
    private fun playSuccessSound() {
        // Release any previous player
        releaseSuccessPlayer()

        // Look up the success sound
        val resId: Int? = LanguageHelper.findAudioResource(this, "success_unit")

        // MediaPlayer.create returns null when it cannot prepare the sound, and the safe calls
        // then do nothing; a missing resource id skips playback, and any exception is swallowed.
        try {
            resId?.let {
                successPlayer = MediaPlayer.create(this, it)
                successPlayer?.start()
            }
        } catch (e: Exception) {
            // playback failures are ignored
        }
    }

    /**
     * Called both before each new sound and from onDestroy; setting the field to null makes a
     * second call do nothing.
     */
    private fun releaseSuccessPlayer() {
        if( successPlayer != null) {
            successPlayer?.stop()
            successPlayer?.reset()
            successPlayer?.release()
            successPlayer = null
        }
    }


    /* +--------------------------------------------------+ */
    /* |   records the used code and saves the user data  | */
    /* +--------------------------------------------------+ */
    private fun recordReferral(code: String) {
        // + ------------------------- +
        userData.addUsedRefCode(code)
        // + ------------------------- +
        this.getSettings().setUserRecord(userData)
        (UserRepository ( this )).updateUser( userData )
    }


    /* +--------------------------------------------------+ */
    /* |   applies the tier-appropriate reward and even   | */
    /* |   reward types (free app, certification, kms won)| */
    /* +--------------------------------------------------+ */
    private fun grantReferralReward() {
        // +-----------------------------------------+
        val rewardChar: CodedLabel = LanguageHelper
                                        .getCertificateReward(
                                            userData.referralCount,
                                            langData.sourceLanguage
                                        )
        // +-----------------------------------------+

        when( rewardChar.codeName ) {
            "free_app" -> {
                // The free-app reward marks the user as subscribed through referrals, with
                // placeholder subscription identifiers.
                userData.clientId = "android_referrals"
                userData.subscriptionToken = "sub_referrals"
                userData.subscriptionName  = "sub_referrals"
                // +--------------------------------------------------+
                var endDate: Calendar = Calendar.getInstance()
                // The end date is one year from now.
                endDate.add(Calendar.YEAR, 1)
                // +--------------------------------------------------+
                userData.subscriptionEndDate = (( endDate.timeInMillis / 1000 ).toInt())
                // The end date is stored as seconds since the epoch (timeInMillis / 1000),
                // narrowed to Int.
                userData.subscribed = true

                // + ------------------------- +
                this.getSettings().setUserRecord(userData)
                (UserRepository( this )).updateUser( userData )
                // + ------------------------- +
            }
            "certification" -> {

                // For certification rewards, count is used as the certificate id.
                val certID = rewardChar.count
                // +--------------------------------------------------+
                var certExists = false
                // +--------------------------------------------------+
                if( userData.certificationsPurchased.isNotEmpty() ) {
                    // certificationsPurchased is a comma-separated list of ids, and an exact match
                    // on the id text means the certificate is already owned.
                    for( s in userData.certificationsPurchased.split("," )) {
                        if( s == certID.toString() ) certExists = true
                    }
                }
                // +--------------------------------------------------+
                if( !certExists ) this.getSettings().recordPurchase( certID )
            }
            "kms_won" -> { // = lottery count
                // +------------------------------------------+
                val kms = rewardChar.count
                // +------------------------------------------+
                var updatedScore = userData.getLanguageLotteryScore(langData.courseCode) + kms
                // The lottery score is capped at 50: a score of 45 plus 10 gives 50, not 55.
                if(updatedScore > 50) updatedScore = 50
                // doneKms gets the full amount with no cap, so it can grow past the lottery score.
                userData.doneKms += kms

                // The score is saved for the current course only; a codeName that matches no
                // branch grants nothing.
                userData.setLanguageLotteryScore( langData.courseCode , updatedScore)
                this.getSettings().setUserRecord( userData )
                (UserRepository( this )).updateUser( userData )
                // +------------------------------------------+
            }
        }

    }


    /**
     * Passes the updated record to the adapter and asks it to rebind every row, since the count
     * and used codes may have changed.
     */
    private fun refreshReferralList() {
        // + --------------------------------------------------- +
        referralAdapter?.setCurrentUser(userData)
        // + --------------------------------------------------- +
        referralAdapter?.notifyDataSetChanged()
    }


    /* +--------------------------------------------------+ */
    /* |   after a valid code resets the attempt counter, | */
    /* |   records the referral, grants the reward,       | */
    /* |   refreshes the UI, shows the success popup and  | */
    /* |   plays the success sound                        | */
    /* +--------------------------------------------------+ */
    private fun applyReferralCode(code: String) {

        // turn off restrictions
        resetAttemptCounter()
        // +-------------------------------------------+
        recordReferral(code)
        // Runs after recordReferral, so the code is marked used and saved before the reward is
        // applied.
        grantReferralReward()
        // The list refreshes after both updates to userData.
        refreshReferralList()
        // +-------------------------------------------+
        showRewardPopup()

        playSuccessSound()
    }


    /**
     * Starts a new attempt window at the current time with a count of 0. Both the limiter and a
     * successful code call it.
     */
    private fun resetAttemptCounter() {
        this.getSettings().sinceTime = System.currentTimeMillis()
        this.getSettings().updatedAt = 0L
    }


    /**
     * Frees the sound player before the activity goes away.
     */
    override fun onDestroy() {
        releaseSuccessPlayer()
        super.onDestroy()
    }



    /* +--------------------------------------------------+ */
    /* |   navigates to the main screen and finishes this | */
    /* |   screen so it leaves the back stack             | */
    /* +--------------------------------------------------+ */
    private fun openMainScreen() {
        // Both navigation methods start the next screen with a fade, then finish this one so the
        // back button does not return here.
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out )
        finish()
    }


    private fun openLotteryScreen() {
        val intent = Intent(this, Activity_Lottery::class.java)
        startActivity(intent)
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out )
        finish()
    }


}
