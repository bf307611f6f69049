package app.progress

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.billing.BillingCache
import java.text.Normalizer

fun Context.getSettings(): BillingCache {
    return BillingCache.getOrCreate(this.applicationContext)
}

/**
 * The other names under which the code reaches the same per-app settings object.
 */
typealias Settings = BillingCache
typealias UserSettings = BillingCache
typealias AppSettings = BillingCache
typealias DatabaseManager = BillingCache

@JvmName("getSettingsOf")
fun getSettings(ctx: Context): BillingCache = ctx.getSettings()

fun getAppSettings(ctx: Context): BillingCache = ctx.getSettings()

fun Context.settings(): BillingCache = getSettings()

val Context.settings: BillingCache
    @JvmName("settingsOf") get() = getSettings()

fun View.showKeyboard() {
    this.requestFocus()
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Strips accents, then every character that is not a letter (of any script) or whitespace, then
 * collapses whitespace without trimming: "Café,  été!" becomes "Cafe ete".
 */
fun String.normalizeText(): String {
    return Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
        .replace("[^\\p{L}\\s]".toRegex(), "")
        .replace("\\s+".toRegex(), " ")
}

fun Context.getDatabase(): LessonDatabase {
    return LessonDatabase.getOrCreate(this.applicationContext)
}

fun Context.database(): LessonDatabase = getDatabase()

@JvmName("getDatabaseOf")
fun getDatabase(ctx: Context): LessonDatabase = ctx.getDatabase()

/**
 * Anko's use, with the database passed as the lambda's parameter.
 */
fun <T> LessonDatabase.inDatabase(f: (SQLiteDatabase) -> T): T = use { f(this) }

/**
 * Requires a non-empty string; on "" substring(0, -1) throws.
 */
fun String.dropLast(): String {
    return this.substring(0, this.length - 1)
}
