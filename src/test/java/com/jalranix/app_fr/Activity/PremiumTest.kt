/*
 * Robolectric tests of the paywall and subscription screens. Each test creates or resets a user
 * through TestApp, starts a screen and clicks a plan or button. It then checks three things: what
 * the screen shows, the first row of the users table, and which activity was started next.
 * PaidForTests decides whether a plan counts as owned, and it is cleared after every test so an
 * owned plan cannot make a later purchase succeed. row() judges purchases by the stored client id,
 * token, plan name and end date.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.progress.getDatabase
import app.progress.getSettings
import com.android.billingclient.api.PaidForTests
import com.jalranix.app_fr.Activity.Start.StartActivity
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Expected row for a user who never paid: the client id the test user is given, then null
     * token, plan name and end date.
     */
    private val unpaid = listOf("android_index_0", null, null, null)

    /**
     * Runs after every test, so the yearly plan owned in the paid test does not carry over into
     * the unpaid ones.
     */
    @After
    fun unpay() = PaidForTests.clear()

    /** The user's client id, subscription token, plan and end date, as stored. */
    private fun row(): List<String?> = getDatabase(TestApp.context).readableDatabase
        .rawQuery("SELECT client_id, subscription_token, subscription_name, subscription_end_date FROM users", null)
        .use { it.moveToFirst(); (0..3).map(it::getString) }

    /**
     * Reads a TextView's text as a plain String so it can be compared with assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks, then runs pending work through TestApp.idle, so stored rows, popups and started
     * intents exist before the asserts. Returns the activity so clicks can be chained.
     */
    private fun Activity.click(id: Int) = apply { findViewById<View>(id).performClick(); TestApp.idle() }

    /**
     * Class name of the next activity the screen started, or null when it started none.
     */
    private fun opened(activity: Activity) = TestApp.next(activity)?.component?.className

    @Test
    fun paywallShowsThePlansAndAnUnpaidPlanSavesNothing() {
        TestApp.newUser()
        val paywall = TestApp.start(Activity_Premium_4::class.java)
        // The stand-in prices every plan 4,99 €: the total, then per month over 3, 6 and 12 months.
        assertEquals("4,99 €", paywall.text(R.id.ui_item2_total_price))
        // Each monthly price is the total divided by the plan length, in a different format from
        // the total: 4.99/3 = 1.663 gives €1.66, 4.99/6 = 0.832 gives €0.83, 4.99/12 = 0.416 gives
        // €0.42. The list order item2, item3, item1 means the item1 box is the 12-month plan.
        assertEquals(listOf("€1.66", "€0.83", "€0.42"),
            listOf(R.id.ui_item2_monthly_price, R.id.ui_item3_monthly_price, R.id.ui_item1_monthly_price).map { paywall.text(it) })
        paywall.click(R.id.ui_item2_box)
        // No plan is owned in PaidForTests, so the click ends as a cancelled purchase.
        assertEquals("Achat annulé.", paywall.text(R.id.ok))
        assertEquals(unpaid, row())
        // Going back from the paywall opens home.
        paywall.onBackPressed()
        assertEquals(Activity_Main_Minimal::class.java.name, opened(paywall))
    }

    @Test
    fun aPaidPlanIsAcknowledgedSavedAndContinueGoesHome() {
        TestApp.newUser()
        // The plan is owned before the screen starts, so clicking the yearly box finds a purchase.
        // The returned object is checked for acknowledgement afterwards.
        val purchase = PaidForTests.own("yearly_sub_nov_2022")
        val paywall = TestApp.start(Activity_Premium_4::class.java).click(R.id.ui_item1_box)
        assertTrue(purchase.isAcknowledged)
        // The stored end date is in seconds: purchase time in ms / 1000, plus 31536000 = 365 ×
        // 86400. A purchase at 1 000 000 ms ends at 1000 + 31536000 = 31537000.
        val endDate = (purchase.purchaseTime / 1000 + 31536000).toString()
        // The expected token is "token-" followed by the plan id.
        assertEquals(listOf("android_index_0", "token-yearly_sub_nov_2022", "yearly_sub_nov_2022", endDate), row())
        assertEquals(View.VISIBLE, paywall.findViewById<View>(R.id.premiumContent).visibility)
        paywall.click(R.id.continueButton)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(paywall))
    }

    @Test
    fun olderPaywallsAndTheNoAdsOfferEndUnpaid() {
        TestApp.newUser()
        // The older paywalls give the same cancel message when the plan is not owned.
        val premium = TestApp.start(Activity_Premium::class.java).click(R.id.monthlyOfferLayout)
        assertEquals("4,99 €", premium.text(R.id.monthlyPriceText))
        assertEquals("Achat annulé.", premium.text(R.id.ok))
        assertEquals("Achat annulé.", TestApp.start(Activity_Premium_2::class.java).click(R.id.yearlyButton).text(R.id.ok))
        val ad = TestApp.start(Activity_Ad::class.java).click(R.id.offerLayout)
        assertEquals("Achat annulé.", ad.text(R.id.ok))
        assertEquals(unpaid, row())
        // On the ad screen, clicking mdp and then skipButton ends at home.
        ad.click(R.id.mdp).click(R.id.skipButton)
        assertEquals(Activity_Main_Minimal::class.java.name, opened(ad))
        // With no live subscription, Activity_Premium_3 sends the user to SplashActivity.
        assertEquals(SplashActivity::class.java.name, opened(TestApp.start(Activity_Premium_3::class.java)))
    }

    @Test
    fun subscriptionPageShowsThePlanAndOpensTheStore() {
        // The plan name is set on the user object newUser returns, and the page picks its title
        // and price from it.
        TestApp.newUser().subscriptionName = "yearly_sub_2"
        val page = TestApp.start(Activity_Subscription::class.java)
        assertEquals(listOf("Offre annuelle", "49,99 €"), listOf(page.text(R.id.offerTitleText), page.text(R.id.offerPriceText)))
        val store = TestApp.next(page.click(R.id.manageSubscriptionButton))!!
        // Comparing pairs checks the action and the store URL in one assert.
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/account/subscriptions", store.action to store.dataString)
        // With no plan name, the page shows its unlimited offer text instead.
        getSettings(TestApp.context).currentUser!!.subscriptionName = null
        assertEquals("Unlimited", TestApp.start(Activity_Subscription::class.java).text(R.id.unlimitedOfferText))
    }

    @Test
    fun onlyALiveSubscriptionOpensTheSubscribersPage() {
        // With no user at all, the premium-4 screen sends the user to SplashActivity.
        TestApp.reset()
        assertEquals(SplashActivity::class.java.name, opened(TestApp.start(Activity_Premium_4::class.java)))
        // Two cases. A subscription that ended a day ago (-1) still leads to SplashActivity. One
        // with a day left (1) leaves Activity_Premium_3 starting nothing (null).
        for ((daysLeft, page) in listOf(-1 to SplashActivity::class.java.name, 1 to null)) {
            TestApp.newUser()
            // The end date is in seconds, now / 1000 ± 86400. For example, now = 1 000 000 000 ms
            // gives 1 000 000 − 86400 = 913 600 in the expired case.
            val endDate = System.currentTimeMillis() / 1000 + daysLeft * 86400
            // Writes to the database directly, so the stored row, not the in-memory user, carries
            // the plan name and end date.
            getDatabase(TestApp.context).writableDatabase.execSQL(
                "UPDATE users SET subscription_name = ?, subscription_end_date = ?", arrayOf("3months_sub_nov_2022", endDate))
            // The app restarts: the start screen loads the stored user.
            TestApp.reset()
            // StartActivity has to run first so the screen below sees the stored plan. It goes
            // home in both cases.
            assertEquals(Activity_Main_Minimal::class.java.name, opened(TestApp.start(StartActivity::class.java)))
            assertEquals(page, opened(TestApp.start(Activity_Premium_3::class.java)))
        }
    }
}
