/*
 * Checks how subscription purchases set the stored end date in the users table. Each plan is
 * applied through applyPurchase, after which the test reads the raw subscription_end_date column.
 * Then it renews the subscription and clears the user record.
 */
package app.billing

import app.progress.getDatabase
import app.progress.getSettings
import com.android.billingclient.api.PaidForTests
import com.jalranix.app_fr.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingCacheTest {
    @After
    fun unpay() = PaidForTests.clear()

    /**
     * Reads the first users row and returns null when the column is SQL NULL.
     */
    private fun storedEndDate(): Long? = getDatabase(TestApp.context).readableDatabase
        .rawQuery("SELECT subscription_end_date FROM users", null)
        .use { it.moveToFirst(); if (it.isNull(0)) null else it.getLong(0) }

    @Test
    fun eachPlanEndsItsLengthInSecondsAfterThePurchaseThenRenewsAndClears() {
        TestApp.newUser()
        val settings = getSettings(TestApp.context)
        // The purchase time is in seconds; it is passed to the purchase in milliseconds, and the
        // stored end date is in seconds.
        val bought = 1_700_000_000L
        // A month is counted as 31 days (31 × 86400) and a year as 365 days.
        val month = 2678400L
        val year = 31536000L
        for ((plan, length) in listOf("3months_sub_nov_2022" to 3 * month, "6months_sub_nov_2022" to 6 * month,
                "yearly_sub_nov_2022" to year, "monthly_sub_2" to month, "yearly_sub_2" to year)) {
            // Every plan uses the same purchase time, and each purchase overwrites the end date
            // left by the previous one.
            settings.applyPurchase(PaidForTests.own(plan, bought * 1000))
            assertEquals(plan, bought + length, storedEndDate())
        }
        // The last plan left bought + year, so renewing adds one more year.
        settings.renewSubscription()
        assertEquals(bought + 2 * year, storedEndDate())
        settings.clearUserRecord()
        assertNull(storedEndDate())
        assertFalse(settings.isSubscribed())
    }
}
