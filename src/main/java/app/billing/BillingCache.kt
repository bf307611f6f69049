/*
 * Holds one process-wide copy of the session state: the current user record, the language taken
 * from the device locale, the resolved course offer, and lists that are loaded lazily and left
 * null until filled. Callers reach it through the companion's getOrCreate, which keeps a single
 * instance bound to the application context. Store purchases apply to the user record, save it
 * with UserRepository, then upload it with FirebaseProgressUploader. detectLanguage fills
 * language, and getOffer combines that with the user's target language to look up and cache a
 * Language. The many alias members further down read and write these same fields, so a change
 * through any name is seen through all of them.
 */
package app.billing

import android.annotation.SuppressLint
import android.content.Context
import app.model.Badge
import app.model.City
import app.model.CourseRecord
import app.model.Expression
import app.model.Language
import app.model.Lesson
import app.model.UnitProgress
import app.model.UnitViewStats
import app.model.UserAccount
import app.model.VocabWord
import app.progress.DebugLog
import app.progress.FirebaseProgressUploader
import app.progress.LanguageHelper
import app.progress.LanguageRepository
import app.progress.PreferencesStore
import app.progress.UserRepository
import app.progress.getDatabase
import app.progress.inDatabase
import com.android.billingclient.api.Purchase
import org.jetbrains.anko.db.update
import java.util.Calendar
import java.util.Locale

/**
 * Central app-wide cache for the current user record, the locale language,
 * the course offer and other session state.
 */
class BillingCache(private val context: Context) {

    // --- User ---

    var userId: String = ""
    var deviceId: String = ""
    var accountName: String = ""
    /**
     * The reset compares user IDs, not objects, so a new copy of the same user keeps the caches.
     * Going from a user to null clears them, but going from null to null does not.
     */
    var userRecord: UserAccount? = null
        // The unit caches belong to the current user: another user starts without them.
        set(value) { if (value?.userId != field?.userId) resetCaches(); field = value }
    var isSignedIn = false
    var isActive = false
    var isBusy = false
    var isEnabled = false
    var isTest = false
    var isRestored = false
    var isDirty = false
    var ExpirationDateInfo = Expression()
    var purchased = ArrayList<Expression>()
    var purchasedTransactions = ArrayList<Expression>()

    // --- Subscription ---

    var isSubscribed = false
    var isPremium = false
    var isTrial = false
    var isOnline = false
    var isLoaded = false
    var isSynced = false
    var expiryDate: Long = 0
    var startTime: Long = 0
    var sinceCheck: Long = 0
    var lastCheck: Long = 0
    var messages: ArrayList<VocabWord>? = null
    var certsAll: ArrayList<UnitProgress>? = null

    // --- Subscription options ---

    var subsAll = ArrayList<Expression>()
    var subsList = ArrayList<String>()
    var subsMap: HashMap<String, Int>? = null

    // --- Locale ---

    var language = ""
    var offerFree: Language? = null
    var skuTitles: HashMap<String, String>? = null

    // --- Courses ---

    var courseSkus: ArrayList<Language>? = null

    // --- Promotions ---

    var promoCodes: ArrayList<Badge>? = null
    var promoCodesMap: HashMap<String, Int>? = null

    // --- App config ---

    var appConfig: CourseRecord? = null
    var lesson: Lesson? = null
    var city: City? = null

    // --- Unit stats ---

    var unitStats: ArrayList<UnitViewStats>? = null
    var unitStatsByCode: HashMap<Int, ArrayList<UnitViewStats>>? = null
    var forTotal: Int? = null

    // --- Timestamps ---

    var updatedAt: Long = 0
    var retryTime: Long = 0
    var savedAt: Long = 0
    var expiresAt: Long = 0

    // --- Helper functions ---

    /**
     * Appends a certification ID to the user's purchased certifications,
     * saves it to the database and updates the cached user record.
     *
     * @param id The certification ID.
     */
    fun recordPurchase(id: Int) {

        // With no user loaded, member is a new UserAccount that is never stored, so the in-memory
        // assignment at the end is skipped by the safe call.
        val member = getOrCreateUserRecord()
        var idList: String= ""

        // The IDs are kept as a comma-separated string, for example "3,7" plus 9 gives "3,7,9" and
        // an empty string plus 9 gives "9". An ID already in the list is appended again.
        if(member.certificationsPurchased.length > 0){
            idList = "${ member.certificationsPurchased },$id"
        }else{
            idList = "$id"
        }


        DebugLog.log(this, "FOLLOW - purchase string before updating db : $idList")

        // The database row is matched by member's userId and written before the cached record is
        // changed.
        getDatabase(context).inDatabase { db ->
            db.update("users",
                "certificationsPurchased" to idList
            ).whereSimple("ID = ? ", member.userId.toString()).exec()
        }
        userRecord?.certificationsPurchased = idList
    }



    /**
     * Only the first product of the purchase is read. userRecord must be set: the safe calls skip
     * the assignments, but the later !! throws NullPointerException.
     */
    fun applyPurchase(purchase: Purchase) {
        userRecord?.subscriptionPlatform = "android"

        userRecord?.subscriptionToken = purchase.purchaseToken

        // The end date is stored in seconds. For example, purchaseTime 1_700_000_000_000 ms on
        // "3months_sub_nov_2022" gives 1_700_000_000 + 3 × 2678400 = 1_708_035_200.
        userRecord?.subscriptionName = purchase.products[0]
        // In seconds: the purchase time plus the plan's length, as renewSubscription adds it.
        userRecord?.subscriptionEndDate = (purchase.purchaseTime / 1000).toInt() +
            when (purchase.products[0]) { "yearly_sub_2", "yearly_sub_nov_2022" -> 31536000
                "6months_sub_nov_2022" -> 6 * 2678400; "3months_sub_nov_2022" -> 3 * 2678400; else -> 2678400 }

        userRecord?.subscribed = true

        // For the test product the computed end date is replaced by the current time, so the plan
        // ends at the moment it is bought.
        if (purchase.products[0] == "test_sub") {
            val calendar = Calendar.getInstance()
            val unixTime = (calendar.timeInMillis / 1000)
            userRecord?.subscriptionEndDate = unixTime.toInt()
        }

        // The record is saved locally before the progression upload runs.
        val repository = UserRepository(context)
        repository.updateUser(userRecord!!)

        val uploader = FirebaseProgressUploader(context)
        uploader.uploadProgression()

    }


    /**
     * Detects the user's preferred language based on system locale.
     * Supports common languages and regional variants (e.g. Brazilian Portuguese),
     * falling back to english.
     */
    fun detectLanguage() {
        // Both codes are cut to two letters and lowercased before matching. For example, pt/BR
        // gives "brazilian", pt/PT gives "portuguese", and ja/JP falls through to "english".
        var language1 = Locale.getDefault().language
        var countryCode =Locale.getDefault().country
        if (language1.length > 2) {
            language1 = language1.substring(0, 2)
        }

        if (countryCode.length > 2) {
            countryCode = countryCode.substring(0, 2)
        }

        if (language1.length > 0) {
            language1 = language1.lowercase(Locale.ROOT)
        }

        if (countryCode.length > 0) {
            countryCode = countryCode.lowercase(Locale.ROOT)
        }
        var msg = "english"
        DebugLog.log(this, "FOLLOW - current locale language: $language1 - country: $countryCode")
        when (language1) {
            "en" -> msg = "english"

            "es" -> msg = "spanish"

            "fr" -> msg = "french"

            "de" -> msg = "german"

            "it" -> msg =  "italian"

            "pt" -> msg =  if (countryCode == "br") "brazilian" else "portuguese"





             else -> {
                 msg = "english"


            }
        }
        language = msg
    }

    // --- Session / cache clearing ---

    fun reset() {
        resetCaches()
        resetSkus()
        userRecord = null

        PreferencesStore(context).clearCurrentUser()
    }

    /**
     * Clears only the subscription fields and saves the record. It does nothing when no user is
     * loaded, and unlike the purchase path it does not upload.
     */
    fun clearUserRecord() {
        userRecord?.let {
            it.subscriptionPlatform = null
            it.subscriptionToken = null
            it.subscriptionName = null
            it.subscriptionEndDate = null
            it.subscribed = false
            val repository = UserRepository(context)
            repository.updateUser(it)
        }

    }



    /**
     * Adds one period to the end date for the three names listed. Any other plan keeps its end
     * date but is still marked as android, saved and uploaded. For the listed plans
     * subscriptionEndDate must be non-null, or the !! throws.
     */
    fun renewSubscription() {
        userRecord?.let {
            when (it.subscriptionName) {
                "test_sub" ->
                    it.subscriptionEndDate = it.subscriptionEndDate!! + 2678400
                // About one month in secondes
                "monthly_sub_2" ->
                    it.subscriptionEndDate = it.subscriptionEndDate!! + 2678400
                // About one month in secondes
                "yearly_sub_2" ->
                    it.subscriptionEndDate = it.subscriptionEndDate!! + 31536000
                // About one year in secondes
            }

            val status = "android"
            userRecord?.subscriptionPlatform = status

            val repository = UserRepository(context)
            repository.updateUser(userRecord!!)

            //Mark the user as subscriber
            userRecord?.subscribed = true

            val useUploader = FirebaseProgressUploader(context)
            useUploader.uploadProgression()
        }

    }

    /**
     * offerFree is not cleared here. getOffer checks it again against language and the target on
     * each call.
     */
    fun resetSkus() {
        promoCodesMap = null
        skuTitles = null
        promoCodes = null
        courseSkus = null
    }

    /**
     * A null field means "not loaded yet". The cachedUnits… aliases read these same fields, so
     * they see the reset too.
     */
    fun resetCaches() {
        subsMap = null
        unitStatsByCode = null
        unitStats = null
        messages = null
        certsAll = null
        forTotal = null
    }

    // --- Targeted course offer resolution ---

    /**
     * Resolves the appropriate course offer for the current user language.
     *
     * This method:
     * - Reuses the cached offer if it matches the current language and the user's target language.
     * - If the user's language equals the target language, switches the target
     *   to another language and saves the user.
     * - Caches the offer for future use within the session.
     */
    fun getOffer(): Language? {
        // The cached offer is checked before the language is detected, so on a first call language
        // may still be "" and the check fails. A null result from the repository is cached, but
        // because null never matches a non-empty language it is looked up again on the next call.
        // Without a loaded user, the target change applies to an unstored record.
        val member = getOrCreateUserRecord()

        val currOffer = offerFree
        if(currOffer?.sourceLanguage == language && currOffer?.courseName == member.curTargetLanguage){
            return currOffer
        }

        if (language == "") detectLanguage()
        if(language == member.curTargetLanguage){
            member.curTargetLanguage = LanguageHelper.getOtherLanguage(language)

            UserRepository(context).updateUser(member)
        }

        val newOffer = LanguageRepository(context).getLanguage(language, member.curTargetLanguage)

        offerFree = newOffer

        return newOffer
    }


    /**
     * Returns a new default record on each call when no user is set. Changes to that record are
     * lost unless it is passed to saveUser or a setter.
     */
    fun getOrCreateUserRecord(): UserAccount {
        return userRecord ?: UserAccount()
    }

    // --- The same state under the other names the screens use ---

    var dbVersion = ""
    var assetsVersion = ""
    var contentVersion = ""
    var splashShown = false
    val isSplashShown get() = splashShown

    /**
     * These are property references: each alias has no storage of its own and reads and writes the
     * named property.
     */
    var lastUpdate by this::updatedAt
    var expiry by this::expiresAt
    var sinceTime by this::sinceCheck
    var endTime by this::expiryDate
    var offers by this::courseSkus
    var promos by this::promoCodes
    var cachedVocabulary by this::messages
    var cachedUnits by this::certsAll
    var cachedUserUnits by this::unitStats
    var cachedUnitsByLevel by this::unitStatsByCode
    var cachedUnitCountsPerLang by this::subsMap
    var cachedDays by this::forTotal
    /**
     * The JVM name is changed because the cachedDays property already produces a getter called
     * getCachedDays.
     */
    @JvmName("cachedDaysValue") fun getCachedDays() = cachedDays

    /**
     * Only detects the language; no user is loaded here.
     */
    fun initialize() = detectLanguage()
    // Sounds are looked up among the bundled resources first, then in the downloaded files.
    fun prefersBundledSounds() = true
    fun isAutoPlay() = prefersBundledSounds()
    fun getUseRawSounds() = prefersBundledSounds()
    // Nothing in the app turns the sounds off.
    fun getSoundsEnabled() = true
    val isPreferResourceAudio get() = prefersBundledSounds()
    val isSoundEnabled get() = getSoundsEnabled()
    var isTutorialEnabled = false
    var hintsEnabled = true
    /**
     * The setter stores the given list as it is and the getter returns that same list, so callers
     * share it and can change it.
     */
    private var pastHiddenWords = ArrayList<String>()
    fun getPastHiddenWords() = pastHiddenWords
    fun setPastHiddenWords(words: ArrayList<String>) { pastHiddenWords = words }

    /**
     * All of these return "" until detectLanguage has run.
     */
    val language2 get() = language
    val appLanguage get() = language
    val currentSourceLanguage get() = language
    @JvmName("languageValue") fun getLanguage() = language

    /**
     * Writes through currentUser and the setters below all go through the userRecord setter, so
     * the cache reset on a change of user still applies. Only saveUser also saves to the database.
     */
    var currentUser by this::userRecord
    fun loadCurrentUser() = userRecord
    @JvmName("setCurrentUserRecord") fun setUserRecord(user: UserAccount?) { userRecord = user }
    fun saveUserAccount(user: UserAccount) { userRecord = user }
    fun setUserAccount(user: UserAccount) { userRecord = user }
    fun saveUser(user: UserAccount) {
        userRecord = user
        UserRepository(context).updateUser(user)
    }
    /**
     * Like getOrCreateUserRecord, these never return null and never store the default record they
     * build.
     */
    val userAccount get() = getOrCreateUserRecord()
    val user get() = getOrCreateUserRecord()
    val userProfile get() = getOrCreateUserRecord()
    @JvmName("userAccountValue") fun getUserAccount() = getOrCreateUserRecord()
    @JvmName("currentUserValue") fun getCurrentUser() = getOrCreateUserRecord()
    @JvmName("userProgressAccount") fun getUserProgress() = getOrCreateUserRecord()
    fun getCurUser() = getOrCreateUserRecord()
    fun getUserData() = getOrCreateUserRecord()
    fun loadUserAccount() = getOrCreateUserRecord()

    /** The current course: the offer for the app language and the user's target. */
    fun resolveOffer(): Language = getOffer()!!
    /**
     * Every getter calls getOffer through resolveOffer and throws NullPointerException when no
     * Language is found. A value set here is returned only while its sourceLanguage and courseName
     * match the current language and target; otherwise the next read replaces it.
     */
    var currentLanguage: Language
        get() = resolveOffer()
        set(value) { offerFree = value }
    fun currentLanguage() = resolveOffer()
    @JvmName("currentLanguageValue") fun getCurrentLanguage() = resolveOffer()
    val languageSystem get() = resolveOffer()
    fun currentLanguageSystem() = resolveOffer()
    val session get() = resolveOffer()
    val languagePair get() = resolveOffer()
    val userProgress get() = resolveOffer()
    @JvmName("languageSystemValue") fun getLanguageSystem() = resolveOffer()
    fun loadLanguage() = resolveOffer()
    fun saveLanguage(newLanguage: Language) { offerFree = newLanguage }

    /**
     * Null until a CourseRecord is saved through one of these setters.
     */
    val currentLevel get() = appConfig
    fun getCurLevel() = appConfig
    fun saveCourseRecord(record: CourseRecord) { appConfig = record }
    fun saveCurrentLevel(record: CourseRecord) { appConfig = record }

    /**
     * Never null, since it starts as a default Expression.
     */
    val purchaseInfo get() = ExpirationDateInfo
    val expression get() = ExpirationDateInfo
    @JvmName("expressionValue") fun getExpression() = ExpirationDateInfo
    fun setPurchaseInfo(expression: Expression) { ExpirationDateInfo = expression }
    fun currentExpression() = ExpirationDateInfo
    fun getCurrentExpression() = ExpirationDateInfo

    /**
     * recordPurchase with a Purchase and recordPurchase with an Int are overloads told apart by
     * the argument type. Only the Purchase form changes the subscription.
     */
    fun savePurchase(purchase: Purchase) = applyPurchase(purchase)
    fun recordPurchase(purchase: Purchase) = applyPurchase(purchase)
    fun markCertificationPurchased(id: Int) = recordPurchase(id)
    fun clearSubscription() = clearUserRecord()
    fun setSubscription() = renewSubscription()
    /**
     * The JVM name avoids a clash with the isSubscribed property's getter. This reads the flag on
     * the user record, not the isSubscribed field.
     */
    @JvmName("isUserSubscribed") fun isSubscribed() = userRecord?.subscribed == true

    /**
     * refresh and commitChanges drop only the per-user caches, while the offer lists and the user
     * record are kept.
     */
    fun resetSession() = reset()
    fun clearCaches() = resetCaches()
    fun refresh() = resetCaches()
    // The course may have changed: the per-course caches are dropped.
    fun commitChanges() = resetCaches()

    // A screen opened without the session (e.g. after the process was restarted) goes back to the splash.
    val isLoggedIn get() = userRecord != null
    /**
     * All these checks are the same test: whether a user record is set.
     */
    val isSetupComplete get() = userRecord != null
    @JvmName("isLoggedInNow") fun isLoggedIn() = userRecord != null
    fun isInitialized() = userRecord != null
    /**
     * Separate from isInitialized(), which tests the user record. The accessors are renamed so
     * they do not clash with that function.
     */
    @get:JvmName("isInitFlag") @set:JvmName("setInitFlag") var isInitialized = false
    fun isOnboarded() = userRecord != null
    fun isDataLoaded() = userRecord != null
    fun isValidSession() = userRecord != null
    fun hasAccess() = userRecord != null
    fun hasUserRecord() = userRecord != null

    // Flags that the screens set; of these only recapActive is read back (isReady).
    val screenFlags = HashMap<String, Boolean>()
    var certificationDone = false
    var isRevisionReady = false
    var recapActive = false
    // Set once the audio loop has been opened.
    val isReady get() = recapActive
    var startedFromRevision = false
    var isLessonPending = false
    @JvmName("markLessonPending") fun setLessonPending(value: Boolean) { isLessonPending = value }
    /**
     * Each setter overwrites its own key. Before a key is first set it is missing, and a lookup
     * returns null rather than false.
     */
    fun setBagFlag(value: Boolean) { screenFlags["bag"] = value }
    fun setChallengeStarted(value: Boolean) { screenFlags["challengeStarted"] = value }
    fun setKnowledgeDashOpened(value: Boolean) { screenFlags["knowledgeDashOpened"] = value }
    fun setLessonFlag(value: Boolean) { screenFlags["lesson"] = value }
    fun setLevelTestStarted(value: Boolean) { screenFlags["levelTestStarted"] = value }
    fun setMainMenuUpdate(value: Boolean) { screenFlags["mainMenuUpdate"] = value }
    fun setVideoDashOpened(value: Boolean) { screenFlags["videoDashOpened"] = value }
    fun setVideoWatched(value: Boolean) { screenFlags["videoWatched"] = value }

    companion object {

        /**
         * Only the application context is stored, so the static reference keeps no activity alive;
         * the annotation silences lint about it.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: BillingCache? = null

        // Returns the current cache instance or creates a new one
        @Synchronized
        fun getOrCreate(ctx: Context): BillingCache {
            // The method is synchronized, so concurrent first calls still create a single
            // instance. The context passed on later calls is ignored.
            if (instance == null) {
                instance = BillingCache(ctx.applicationContext)
            }
            return instance!!
        }

        /**
         * Both names return the same shared instance.
         */
        fun getInstance(ctx: Context) = getOrCreate(ctx)

        fun getSettings(ctx: Context) = getOrCreate(ctx)

    }



}
