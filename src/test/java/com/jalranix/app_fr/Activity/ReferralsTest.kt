/*
 * Robolectric tests of referral codes: entering a friend's code, sharing one's own code, refusing
 * bad codes, the reward for a third referral, and the lottery opened from home. friendCode gets a
 * code from another user. It lets a referral screen make and store that user's code, wipes the
 * preferences, then creates a fresh user. madeCode builds a code of the current day through
 * ReferralCodes. enter drives the code popup and returns its text, and userRow checks kilometres,
 * referral count and used codes in the stored user.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.ReferralCodes
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ReferralsTest {
    /**
     * A getter, so each use reads the preferences through the current test's context. The key
     * referralCode holds JSON with a code field.
     */
    private val prefs get() = TestApp.context.getSharedPreferences("jalranix", Context.MODE_PRIVATE)

    /** A friend's own code for today, as the given referral screen makes and keeps it; then a new user on another device. */
    private fun friendCode(screen: Class<out Activity>, source: String = "english", course: String = "spanish"): String {
        TestApp.newUser(source, course)
        TestApp.start(screen)
        val code = org.json.JSONObject(prefs.getString("referralCode", null)!!).getString("code")
        // commit writes synchronously, so the preferences are empty before the second user is
        // created.
        prefs.edit().clear().commit()
        TestApp.newUser(source, course)
        return code
    }

    /** A code of today (or of the time zone's day) built by ReferralCodes, with a friend's two letters. */
    private fun madeCode() = StringBuilder(ReferralCodes().generateCode()).insert(2, "Q").insert(5, "Z").toString()

    /** Opens the code popup with the given view, sends the code, waits the check; the message or reward shown. */
    private fun Activity.enter(code: String, open: Int = R.id.prev): String {
        val container = findViewById<FrameLayout>(R.id.ui_popup_container)
        // Removing old popups first makes sure the lookups below find the views of the popup this
        // call opens.
        container.removeAllViews()
        tap(open)
        container.findViewById<EditText>(R.id.code).setText(code)
        container.findViewById<View>(R.id.send).performClick()
        // Waits through TestApp.idle(3) so the result of the code check is on screen before it is
        // read.
        TestApp.idle(3)
        // Reads the ok view if the popup has one, otherwise the ht view.
        return (container.findViewById<TextView>(R.id.ok) ?: container.findViewById(R.id.ht)).text.toString()
    }

    @Test
    fun aFriendsCodeGivesKmsAndTheLotteryOpensAtFifty() {
        val code = friendCode(Activity_Referrals_2::class.java)
        // Starts the lottery score at 40, so the 50 asserted below shows the code added 10.
        getSettings(TestApp.context).currentUser!!.setLanguageLotteryScore(getSettings(TestApp.context).resolveOffer().courseCode, 40)
        val referrals = TestApp.start(Activity_Referrals::class.java)
        assertEquals("+ 20 kilomètres", referrals.enter(code))
        assertEquals(20, userRow().doneKms)
        assertTrue(userRow().isRefCodeUsed(code))
        assertEquals(50, userRow().getLanguageLotteryScore(getSettings(referrals).resolveOffer().courseCode))
        // With the score at 50, the go button starts Activity_Lottery.
        referrals.tap(R.id.go)
        assertEquals(Activity_Lottery::class.java.name, referrals.startedName())
    }

    @Test
    fun ownCodeSharedAndAFriendAddedFromTheList() {
        // This time the friend's code comes from the other referral screen.
        val code = friendCode(Activity_Referrals::class.java)
        val screen = TestApp.start(Activity_Referrals_2::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.referrals_list)
        // Scrolling and idling make the list lay out its rows before the share button and counts
        // are read.
        list.scrollToPosition(1)
        TestApp.idle()
        val own = org.json.JSONObject(prefs.getString("referralCode", null)!!).getString("code")
        assertEquals("TON CODE : $own", screen.findViewById<TextView>(R.id.ui_bt_share_code).text.toString())
        assertTrue(ReferralCodes().isValidCode(own))
        screen.tap(R.id.ui_bt_share_code)
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text contains the user's
        // own code.
        val chooser = shadowOf(screen).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(own))

        assertEquals("+ 20 kilomètres", screen.enter(code, R.id.ui_bt_add_friend))
        assertEquals(20, userRow().doneKms)
        assertEquals(17, list.adapter!!.itemCount)
        // Once the reward popup is removed and idle has run, the referral count label reads 1.
        screen.findViewById<FrameLayout>(R.id.ui_popup_container).removeAllViews()
        TestApp.idle()
        assertEquals("1", screen.findViewById<TextView>(R.id.ui_tv_referrals_nb).text.toString())
    }

    @Test
    fun ownUsedOrOldCodesAreRefusedAndThreeTriesLock() {
        // The default time zone is saved and restored in finally, because TimeZone.setDefault
        // changes it for the whole JVM.
        val zone = TimeZone.getDefault()
        try {
            // Etc names reverse the sign: GMT+12 is UTC−12 and GMT-14 is UTC+14. The zones are 26
            // hours apart, so the date in the second zone is always later than in the first, and
            // the first code is always from an earlier day.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            val old = madeCode()
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
            TestApp.newUser()
            val today = madeCode()
            val referrals = TestApp.start(Activity_Referrals::class.java)
            // The user's own code is built as ReferralCodes makes it, and entering it is refused.
            val own = ReferralCodes().getReferralCode(referrals, getSettings(referrals).currentUser!!)
            assertTrue(referrals.enter(own).startsWith("Ceci est ton code"))
            assertEquals("+ 20 kilomètres", referrals.enter(today))
            assertEquals("Code déjà utilisé", referrals.enter(today))
            assertEquals("Code entré invalide", referrals.enter(old))
            assertEquals("Code entré invalide", referrals.enter("ABC"))
            // A fresh code of today is still refused with the too-many-tries message, so the lock
            // is checked before validity.
            assertTrue(referrals.enter(madeCode()).startsWith("Trop de tentatives"))
            // Only the one accepted code raised the count.
            assertEquals(1, userRow().referralCount)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theThirdReferralGivesAFreeYearFromFrenchOrACertificationOtherwise() {
        val locale = Locale.getDefault()
        for ((source, course) in listOf("french" to "english", "english" to "spanish")) {
            // The default locale becomes the first two letters of the source, "fr" or "en".
            Locale.setDefault(Locale(source.take(2)))
            // Two used codes are stored first, so the entered code is the third referral.
            TestApp.newUser(source, course).apply { addUsedRefCode("AAAAAAAA"); addUsedRefCode("BBBBBBBB") }
            val referrals = TestApp.start(Activity_Referrals::class.java)
            referrals.enter(madeCode())
            assertEquals(3, userRow().referralCount)
            if (source == "french") {
                // One year ahead in seconds: 365 × 86400 = 31 536 000. The stored end date may
                // differ from it by less than two days (172 800 s).
                val year = System.currentTimeMillis() / 1000 + 365L * 24 * 3600
                assertEquals("sub_referrals", userRow().subscriptionName)
                assertTrue(Math.abs(userRow().subscriptionEndDate!! - year) < 2 * 24 * 3600)
                assertTrue(getSettings(referrals).currentUser!!.isSubscribed)
            } else {
                // A non-French source gets a certification instead, stored as the string "1".
                assertEquals("1", userRow().certificationsPurchased)
            }
        }
        // Puts back the locale changed inside the loop.
        Locale.setDefault(locale)
    }

    @Test
    fun lotteryFromHomeOnceTheLevelIsUnlockedThenTheLevelEndPopup() {
        TestApp.newUser()
        val language = getSettings(TestApp.context).resolveOffer()
        val units = UserUnitRepository(TestApp.context)
        ((1..12) + listOf(10101, 10102)).forEach { units.addUserUnit(language.sourceLanguage, language.courseName, it) }
        getSettings(TestApp.context).isBusy = true
        val home = TestApp.start(Activity_Main_Minimal::class.java)
        assertEquals(Activity_Lottery::class.java.name, home.startedName())
        val lottery = TestApp.start(Activity_Lottery::class.java)
        val course = getSettings(lottery).resolveOffer().courseCode
        // lotteryData keys are the course code followed by "_1".
        assertEquals(1, getSettings(lottery).currentUser!!.lotteryData.getInt(course + "_1"))
        lottery.tap(R.id.lottery_continue)
        // Home is restarted with the intent the lottery sent, and that intent makes it show the
        // congratulations popup.
        val back = TestApp.start(Activity_Main_Minimal::class.java, TestApp.next(lottery)!!)
        assertEquals(back.getString(R.string.word_congrats), back.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
    }
}
