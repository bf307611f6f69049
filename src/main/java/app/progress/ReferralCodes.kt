/*
 * Generates and checks date-bound referral codes. generateCode draws one value from each seed
 * list, and buildCode lays them out with numbers derived from today's date, in a layout picked by
 * dayOfMonthCode. getReferralCode inserts the user's two-character prefix and caches the result in
 * the shared "jalranix" preferences for the current day and month. isValidCode strips the prefix
 * and compares the rest with every seed combination for today, so a code is checked only against
 * the current date.
 */
package app.progress

import android.content.Context
import app.model.UserAccount
import app.progress.LanguageHelper as Utils
import org.json.JSONObject
import java.util.Calendar

class ReferralCodes {
    private val firstValues: List<Int> = listOf(3, 11, 15, 16, 27, 31, 38, 39)
    private val secondValues: List<Int> = listOf(5, 8, 18, 19, 28, 30, 42, 55)
    private val thirdValues: List<Int> = listOf(1, 4, 5, 9, 13, 15, 16, 20)

    // Puts the two characters of the user's prefix at positions 2 and 5 of the code.
    private fun insertPair(pair: String, code: String): String {
        val first = pair.substring(0, 1)
        val second = pair.substring(1, 2)
        val result = StringBuilder(code)
        // Example: code "abcdef" with pair "XY" becomes "abXcdef", then "abXcdYef"; the second
        // index counts the first insertion, and stripSeparators undoes both.
        result.insert(2, first)
        result.insert(5, second)
        return result.toString()
    }

    // Builds a six-character code from today's date and three seed values; kind picks the layout.
    private fun buildCode(kind: Int, secondValue: Int, firstValue: Int, thirdValue: Int): String {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val yearMinusMonth = year - month
        // yearMinusMonth + month - day reduces to year - day. For example, if that is 1990, 1990 %
        // 12 = 10 gives monthCode 11, and with day 10 dayCode is (11 + 30) % 30 + 1 = 12.
        val monthCode = wrapToRange("month", yearMinusMonth + month - day)
        val dayCode = wrapToRange("day", monthCode + day * 3)
        // kind comes from dayOfMonthCode in both generateCode and isValidCode, so both sides pick
        // the same layout on a given day; values other than 0, 1 and 2 use the last layout.
        return when (kind) {
            0 -> Utils.letterChar(yearMinusMonth) +
                Utils.letterChar(firstValue) +
                Utils.digitChar(dayCode) +
                Utils.digitChar(secondValue) +
                Utils.digitChar(thirdValue) +
                Utils.letterChar(monthCode)
            1 -> Utils.digitChar(thirdValue) +
                Utils.letterChar(yearMinusMonth) +
                Utils.letterChar(secondValue) +
                Utils.digitChar(dayCode) +
                Utils.letterChar(monthCode) +
                Utils.digitChar(firstValue)
            2 -> Utils.letterChar(secondValue) +
                Utils.letterChar(dayCode) +
                Utils.digitChar(firstValue) +
                Utils.letterChar(yearMinusMonth) +
                Utils.digitChar(thirdValue) +
                Utils.letterChar(monthCode)
            else -> Utils.digitChar(yearMinusMonth) +
                Utils.digitChar(thirdValue) +
                Utils.letterChar(secondValue) +
                Utils.letterChar(firstValue) +
                Utils.letterChar(dayCode) +
                Utils.letterChar(monthCode)
        }
    }

    private fun stripSeparators(code: String): String {
        val result = StringBuilder(code)
        // Deleting index 5 before index 2 keeps the first index unshifted, exactly reversing
        // insertPair.
        result.deleteCharAt(5)
        result.deleteCharAt(2)
        return result.toString()
    }

    private fun wrapToRange(unit: String, value: Int): Int {
        // For non-negative input, "month" yields 1 to 12 and "day" yields 1 to 30; any other unit
        // passes the value through.
        return when (unit) {
            "month" -> value % 12 + 1
            "day" -> value % 30 + 1
            else -> value
        }
    }

    private fun dayOfMonthCode(): Int {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        return Utils.modulo(day, 4)
    }

    private fun currentDayKey(): String {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // The key holds day and month but no year, for example "5_3".
        return "${day}_$month"
    }

    private fun getOrCreateCode(
        context: Context,
        userAccount: UserAccount,
    ): String {
        val existing = userAccount.userPrefix
        // An existing prefix is reused, so a user keeps the same two characters across daily
        // codes.
        if (existing.isNotEmpty()) return existing
        val fresh = randomPair()
        userAccount.userPrefix = fresh
        val preferences = DatabaseManager.getSettings(context)
        preferences.saveUser(userAccount)
        UserRepository(context).updateUser(userAccount)
        return fresh
    }

    private fun randomPair(): String {
        // Each letter index is drawn independently from 0 to 25, so both characters can be equal.
        val firstLetter = (0..25).shuffled().first()
        val secondLetter = (0..25).shuffled().first()
        return Utils.letterChar(firstLetter) + Utils.letterChar(secondLetter)
    }

    private fun saveReferralCode(
        context: Context,
        code: String,
        validityDate: String,
    ) {
        // Same "jalranix" preferences file that PreferencesStore uses. getReferralCode reads the
        // JSON stored under "referralCode".
        val preferences = context.getSharedPreferences("jalranix", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        val record = JSONObject()
        record.put("code", code)
        record.put("validityDate", validityDate)
        editor.putString("referralCode", record.toString())
        editor.apply()
    }

    // A code is valid if, without the prefix, it matches today's code for any combination of seeds.
    fun isValidCode(fullCode: String): Boolean {
        // Eight characters are the buildCode body plus the two inserted prefix characters; the
        // prefix characters themselves are never compared.
        if (fullCode.length != 8) return false
        val day = dayOfMonthCode()
        val candidate = stripSeparators(fullCode)
        // Tries all 8 × 8 × 8 = 512 seed combinations with today's date, rebuilding the code each
        // time.
        for (secondValue in secondValues) {
            for (firstValue in firstValues) {
                for (thirdValue in thirdValues) {
                    if (candidate == buildCode(day, secondValue, firstValue, thirdValue)) return true
                }
            }
        }
        return false
    }

    fun getReferralCode(
        context: Context,
        userAccount: UserAccount,
    ): String {
        val preferences = context.getSharedPreferences("jalranix", Context.MODE_PRIVATE)
        val cached = preferences.getString("referralCode", null)
        val today = currentDayKey()
        if (cached != null) {
            val record = JSONObject(cached)
            // A cached code is reused only while its stored key equals today's day and month;
            // otherwise a fresh one replaces it.
            if (record["validityDate"] == today) {
                return record.getString("code")
            }
        }
        val prefix = getOrCreateCode(context, userAccount)
        val generated = insertPair(prefix, generateCode())
        saveReferralCode(context, generated, today)
        return generated
    }

    fun generateCode(): String {
        // Each seed is drawn at random, so two calls on one day can return different codes, and
        // isValidCode accepts every one of them that day.
        val firstValue = firstValues.shuffled().first()
        val secondValue = secondValues.shuffled().first()
        val thirdValue = thirdValues.shuffled().first()
        val day = dayOfMonthCode()
        return buildCode(day, secondValue, firstValue, thirdValue)
    }
}
