/*
 * Language-course helpers in one stateless object. Course codes are plain language names with an
 * optional level suffix (for example "english_int"): getLevelFromCode reads the level from the
 * suffix, appendLevelSuffix builds the code, and stripLevelSuffix removes the suffix again. Level
 * names map to fixed unit, point and quota numbers, and source/target pairs are checked against
 * hard-coded lists. Resource lookups resolve names through Resources.getIdentifier and return an
 * Int id, a file Uri or null. formatBoldText turns inline <b> and <bp> markup into a styled
 * SpannableString.
 */
package app.progress

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.model.CodedLabel
import com.jalranix.app_fr.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Has no fields, so each result depends only on the arguments, the Context passed in, and, for
 * isBeforeDeadline, the current clock.
 */
object LanguageHelper {

    fun getCountryCode(context: Context): String {
        // From API 24 the first locale of the configuration gives a three-letter ISO country;
        // older devices give the two-letter form, so callers must accept both.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0].isO3Country // API 24. Android 7.0
        else context.resources.configuration.locale.country
    }

    fun isEnabledFor(sourceLanguage: String) = sourceLanguage == "french" && false

    fun isOptional(sourceLanguage: String) = sourceLanguage == "french" || true

    /**
     * Any level other than beginner is always allowed. A beginner target is refused when the
     * source is french and the target is not spanish, or for portuguese to italian. For example
     * ("french", "english") gives false, and ("french", "spanish") gives true.
     */
    fun isAllowedCombination(sourceLang: String, targetLang: String): Boolean {
        val languageLevel = getLevelFromCode(targetLang)
        val allowed = languageLevel != "beginner" || ((sourceLang != "french" || targetLang == "spanish")
                && !(sourceLang == "portuguese" && targetLang == "italian"))
        return allowed
    }

    /**
     * Returns the levels offered for a target, in the order beginner, intermediate, advanced,
     * business. Each level has its own list of targets, and the lists are trimmed per source
     * language. Any suffix is stripped from the target first. For example, source "portuguese"
     * with target "english_int" gives [beginner, intermediate], because english was removed from
     * the advanced and business lists.
     */
    fun getAvailableLevels(sourceLang: String, targetLang: String): ArrayList<String> {
        val beginnerTargets: ArrayList<String>
        val intermediateTargets: ArrayList<String>
        val advancedTargets: ArrayList<String>
        val businessTargets: ArrayList<String>
        if (sourceLang == "french" ) {
            beginnerTargets = arrayListOf("english", "spanish", "italian", "german", "portuguese", "chinese", "japanese", "russian", "greek", "tunisian")
            intermediateTargets = arrayListOf("english", "spanish")
            advancedTargets = arrayListOf("english", "spanish")
            businessTargets = arrayListOf("english")
        } else {
            beginnerTargets = arrayListOf("english", "french", "spanish", "italian", "german", "chinese", "japanese")
            intermediateTargets = arrayListOf("english", "french", "spanish", "italian", "german")
            advancedTargets = arrayListOf("english", "spanish")
            businessTargets = arrayListOf("english")
            // Fresh lists are built on each call, so these removals never leak into later calls.
            when(sourceLang) {
                "italian" -> {
                    intermediateTargets.remove("spanish")
                    advancedTargets.remove("spanish")
                }
                "portuguese" -> {
                    intermediateTargets.remove("spanish")
                    intermediateTargets.remove("italian")
                    advancedTargets.remove("spanish")
                    advancedTargets.remove("english")
                    businessTargets.remove("english")
                }
                "brazilian" -> {
                    intermediateTargets.remove("spanish")
                }
            }
        }

        var simpleTargetLang: String
        if (targetLang.contains("_")) {
            simpleTargetLang = stripLevelSuffix(targetLang)
        } else {
            simpleTargetLang = targetLang
        }
        var languageLevels = ArrayList<String>()
        if (beginnerTargets.indexOf(simpleTargetLang) != -1) languageLevels.add("beginner")
        if (intermediateTargets.indexOf(simpleTargetLang) != -1) languageLevels.add("intermediate")
        if (advancedTargets.indexOf(simpleTargetLang) != -1) languageLevels.add("advanced")
        if (businessTargets!!.indexOf(simpleTargetLang) != -1) languageLevels.add("business")
        return languageLevels
    }

    /**
     * True when more than one level exists. For example, french to "english" gives four levels, so
     * true, while french to "greek" gives only beginner, so false.
     */
    fun hasMultipleLevels(sourceLang: String, targetLang: String) : Boolean {
        var simpleTargetLang = targetLang
        if (targetLang.contains("_")) {
            simpleTargetLang = stripLevelSuffix(targetLang)
        }
        val languageLevels = getAvailableLevels(sourceLang, simpleTargetLang)
        val hasMultipleLevels = languageLevels.count() > 1
        return hasMultipleLevels
    }

    /**
     * The checks run in order and any code without a known suffix counts as beginner, so
     * "english_adv" gives advanced and "english" gives beginner.
     */
    fun getLevelFromCode(targetLanguageString: String) =
        if (targetLanguageString.contains("_int")) "intermediate"
        else if (targetLanguageString.contains("_adv")) "advanced"
        else if (targetLanguageString.contains("_pro")) "business"
        else "beginner"

    /**
     * Returns the suffix body used in course codes (for example "intermediate" gives "int").
     * Unknown levels give an empty string.
     */
    fun getLevelShortCode(languageLevel: String) : String {
        return when (languageLevel) {
            "beginner" -> "beg"
            "intermediate" -> "int"
            "advanced" -> "adv"
            "business" -> "pro"
            else -> ""
        }
    }

    fun isSourceAllowed(sourceLanguage: String) = false

    /**
     * Matches only bare language names. A suffixed code such as "english_int" falls to the else
     * branch and gives 0.
     */
    fun getTargetLanguageUnits(targetLang: String): Int {
        return when (targetLang) {
            "japanese" -> 6
            "russian" -> 3
            "english" -> 6
            "spanish" -> 6
            "german" -> 6
            "italian" -> 6
            "chinese" ->  6
            "greek" ->  3
            "portuguese" -> 3
            "tunisian" -> 3
            else -> 0
        }
    }

    /**
     * Unknown level names fall back to the beginner value, as in getLevelUnits, getLevelPoints and
     * getLevelQuota below.
     */
    fun getLevelScore(languageLevel: String): Int {
        return when (languageLevel) {
            "intermediate" -> 6
            "advanced" -> 8
            "business" -> 6
            else -> 8
        }
    }

    /**
     * Non-zero only for the exact string "beginner". The same holds for getBeginnerQuota.
     */
    fun getBeginnerBonus(languageLevel: String): Int {
        return if (languageLevel == "beginner") 8
        else 0
    }
    fun getBeginnerQuota(languageLevel: String): Int {
        return if (languageLevel == "beginner") 18
        else 0
    }
    /**
     * Oral certificates count 5 units and written or audio certificates count 3. Any other lesson
     * type counts 3 only at certifLevel 3, otherwise 0.
     */
    fun getCertificateUnits(lessonType: String, certifLevel: Int): Int {
        return when (lessonType) {
            "certif_written" -> 3
            "certif_audio" -> 3
            "certif_oral" -> 5
            else -> if (certifLevel == 3) 3 else 0
        }
    }
    /**
     * For french sources, level 3 unlocks the app and every other level gives 20. For other
     * sources, multiples of 3 up to 15 give a certificate numbered certifLevel / 3 (so 9 gives
     * certificate 3, with 3 passed as the third argument), and every other level falls back to 20.
     */
    fun getCertificateReward(certifLevel: Int, sourceLanguage: String): CodedLabel {
        return if (sourceLanguage == "french") {
            if (certifLevel == 3) CodedLabel("free_app", "Application gratuite")
            else CodedLabel("kms_won", "+ 20 kilomètres", 20)
        } else {
            when (certifLevel) {
                3, 6, 9, 12, 15 -> CodedLabel("certification", "Certification ${certifLevel / 3} gratuite", certifLevel / 3)
                else -> CodedLabel("kms_won", "+ 20 kilomètres", 20)
            }
        }
    }
    fun getLevelUnits(languageLevel: String): Int {
        return when (languageLevel) {
            "intermediate" -> 8
            "advanced" -> 10
            "business" -> 8
            else -> 14
        }
    }

    fun getLevelPoints(languageLevel: String): Int {
        return when (languageLevel) {
            "intermediate" -> 6
            "advanced" -> 8
            "business" -> 6
            else -> 12
        }
    }

    fun getLevelQuota(languageLevel: String): Int {
        return when (languageLevel) {
            "intermediate" -> 6
            "advanced" -> 8
            "business" -> 6
            else -> 12
        }
    }

    /**
     * Nine labels in fixed order: indices 0–2 are beginner, 3–5 intermediate and 6–8 advanced.
     * There is no business entry.
     */
    fun getLevelLabels(context: Context): ArrayList<String> {
        val levelLabels = arrayOf("","","","","","","","","")
        levelLabels[0] = context.getString(R.string.beginner_1)
        levelLabels[1] = context.getString(R.string.beginner_2)
        levelLabels[2] = context.getString(R.string.beginner_3)
        levelLabels[3] = context.getString(R.string.intermediate_1)
        levelLabels[4] = context.getString(R.string.intermediate_2)
        levelLabels[5] = context.getString(R.string.intermediate_3)
        levelLabels[6] = context.getString(R.string.advanced_1)
        levelLabels[7] = context.getString(R.string.advanced_2)
        levelLabels[8] = context.getString(R.string.advanced_3)
        return arrayListOf(*levelLabels)
    }

    /**
     * For a beginner code the lookup uses targetLang unchanged, which matches because beginner
     * codes carry no suffix. Suffixed codes get a fixed count per level whatever the language. For
     * example, "english_adv" gives 20.
     */
    fun getLessonCount(sourceLang: String, targetLang: String): Int {
        val levelFree = getLevelFromCode(targetLang)
        if (levelFree == "beginner") {
                return when (targetLang) {
                    "spanish" -> {
                        if (sourceLang == "french") 23
                        else if (sourceLang == "portuguese" || sourceLang == "brazilian" || sourceLang == "italian") 12
                        else 24

                    }
                    "english" -> if (sourceLang == "french") 23; else 24
                    "german" -> if (sourceLang == "french") 22; else 24
                    "japanese" -> 18
                    "italian" -> if (sourceLang == "french") 21 else if (sourceLang == "portuguese") 12 else 24
                    "chinese" ->  if (sourceLang == "french") 17 else 18
                    "french" -> when (sourceLang) {
                        "english", "italian", "spanish" -> 24
                        else -> 24
                    }
                    "russian" -> 12
                    "greek" -> 12
                    "portuguese" -> 21
                    "tunisian" -> 6
                    else -> 0
                }
            }
            if (levelFree == "intermediate") {
                return 10
            }
            if (levelFree == "advanced") {
                return 20
            }
            if (levelFree == "business") {
                return 26
            }
        return 0
    }

    /**
     * Cuts at the first underscore, so "english_int" gives "english". Input without an underscore
     * is returned unchanged.
     */
    fun stripLevelSuffix(langWithLevel: String): String {
        val suffixIndex = langWithLevel.indexOf("_")
        val lang = if      (suffixIndex > -1) langWithLevel.substring(0, suffixIndex)
                   else langWithLevel
        return lang
    }
    fun getOtherLanguage(sourceLang: String) = if (sourceLang == "french") "italian" else "french"

    /**
     * Only the target is checked, after its suffix is stripped. sourceLang plays no part in the
     * result.
     */
    fun isSupportedPair(sourceLang: String, targetLang: String): Boolean {
        val languagesFr = arrayOf("french", "english", "german", "spanish", "italian", "portuguese")
        return stripLevelSuffix(targetLang) in languagesFr
    }

    fun isLanguagePairEnabled(sourceLang: String, targetLang: String): Boolean {
        return false
    }

    /**
     * Only french sources are restricted. They fail on a French device country or on a target
     * outside the five listed. Every other source returns true.
     */
    fun isCourseAvailable(context: Context, sourceLang: String, targetLang: String): Boolean {
        if (sourceLang == "french") {
            // Accepts the three-letter form returned from API 24 on and the two-letter form below it.
            if (getCountryCode(context) in arrayOf("FRA", "FR")) return false
            if (targetLang !in arrayOf("french", "english", "german", "spanish", "italian")) return false
        }
        return true
    }

    /**
     * Wraps with modulo 26, so 27 gives "B".
     */
    fun letterChar(letterNo: Int) = ('A' + (letterNo % 26)).toString()
    /**
     * Cycles through the three consecutive characters starting at '#'.
     */
    fun symbolChar(letterNo: Int) = ('#' + (letterNo % 3)).toString()
    fun modulo(dividend: Int, divisor: Int) = dividend % divisor

    /**
     * Maps the last decimal digit to its character code ('0' is 48), but 0 is bumped to '1'. So 20
     * gives "1" and 7 gives "7".
     */
    fun digitChar(letterNo: Int) = run {
        val charNo = 48 + (letterNo % 10)
        (if (charNo == 48) 49 else charNo).toChar().toString()
    }

    fun isMultipleOfSeven(letterNo: Int) = ( letterNo % 7 == 0)
    /**
     * Counts non-overlapping matches by cutting the string just past each hit. For example,
     * "aXbXc" with "X" gives 2.
     */
    private fun countOccurrences(str1: String, str2: String): Int {
        var count = 0
        var lookingStr = str1
        while (lookingStr.contains(str2)) {
            val firstSeparator = lookingStr.indexOf(str2)
            val firstRemainingIndex = firstSeparator + str2.length
            lookingStr = lookingStr.substring(firstRemainingIndex, lookingStr.length)
            count++
        }
        return count
    }

    /**
     * Removes <b>, <bp> and their closing tags and turns both line-break tags into "\r\n". <b>
     * ranges get bold spans and <bp> ranges get a fixed primary-colour span. Tags are handled left
     * to right and are expected to be unnested and closed.
     */
    fun formatBoldText(text: String): SpannableString {
        var spannableString = SpannableString("")
        try {
            var parsedTxt = text
            val boldOccurrences = countOccurrences(text, "<b>")
            val primaryColoredOccurrences = countOccurrences(text, "<bp>")

            val spanList = ArrayList<StyleSpan>()
            val colorList = ArrayList<ForegroundColorSpan>()

            // One span object per opening tag, because setting a span that is already attached to
            // the same Spannable moves it instead of adding a second range.
            for (boldAdd in 1..boldOccurrences) {
                spanList.add(StyleSpan(Typeface.BOLD))
            }
            for (coloredSpanAdd in 1..primaryColoredOccurrences) {
                colorList.add(ForegroundColorSpan(Color.parseColor("#ed0049")))
            }

            parsedTxt = parsedTxt.replace("<b>", "")
            parsedTxt = parsedTxt.replace("</b>", "")
            parsedTxt = parsedTxt.replace("<bp>", "")
            parsedTxt = parsedTxt.replace("</bp>", "")
            parsedTxt = parsedTxt.replace("</br>", "\r\n")
            parsedTxt = parsedTxt.replace("<br/>", "\r\n")

            spannableString = SpannableString(parsedTxt);

            var boldCounter = -1
            var coloredCounter = -1
            var totalRemoved = 0
            var adjustment = 0
            var spanType: String
            var startEvent: Int
            var endEvent: Int
            var closingOffset: Int
            var openingOffset: Int
            // Line breaks are replaced here exactly as in parsedTxt, so the offsets in this scan
            // line up with the final text.
            var lookingStr = text.replace("</br>", "\r\n").replace("<br/>", "\r\n")
            while (lookingStr.contains("<b>") || lookingStr.contains("<bp>")) {
                val firstBold = lookingStr.indexOf("<b>")
                val firstColored = lookingStr.indexOf("<bp>")
                // Picks whichever tag opens first. When no <bp> remains, firstColored is -1 and
                // the bold branch runs.
                if (firstColored != -1 && ( firstBold >= firstColored || firstBold == -1)) {
                    spanType = "bold_primary"
                    startEvent = lookingStr.indexOf("<bp>")
                    endEvent = lookingStr.indexOf("</bp>")
                    openingOffset = 4
                    closingOffset = 5
                    coloredCounter++
                } else {
                    spanType = "bold"
                    startEvent = lookingStr.indexOf("<b>")
                    endEvent = lookingStr.indexOf("</b>")
                    openingOffset = 3
                    closingOffset = 4
                    boldCounter++
                }

                // Positions in the tag-free text: shift by what was consumed, minus the tags removed so far
                val startIndex = startEvent + adjustment - totalRemoved
                // Traced example: "a<b>bc</b>d<bp>ef</bp>" becomes "abcdef". The first pass has
                // start 1 and end 6, giving span [1,3) "bc". The second pass runs on
                // "d<bp>ef</bp>" with adjustment 10 and totalRemoved 7, giving start 1+10-7=4 and
                // end 7+10-7-4=6, so span [4,6) "ef".
                val endIndex = endEvent + adjustment - totalRemoved - openingOffset

                if (spanType == "bold") {
                    spannableString.setSpan(spanList[boldCounter], startIndex, endIndex, 0)
                }
                else if (spanType == "bold_primary") {
                    spannableString.setSpan(colorList[coloredCounter], startIndex, endIndex, 0)
                }

                // Drops everything up to and including the closing tag. adjustment records how
                // many original characters were consumed, and totalRemoved records the tag
                // characters dropped from those.
                val lookingStrEndIndex = endEvent + closingOffset
                lookingStr = lookingStr.substring(lookingStrEndIndex)
                adjustment += lookingStrEndIndex
                totalRemoved += openingOffset + closingOffset
            }

        } catch (e: Exception) {}

        return spannableString
    }


    /**
     * Keeps the trimmed text before the first "(", so "hola (hello)" gives "hola". Strings without
     * "(" are returned untrimmed.
     */
    fun stripParentheses(expression: String): String {
        val endIndex = expression.indexOf("(")
        if (endIndex == -1) return expression
        val trimmedStr = expression.substring(0, endIndex)
        return trimmedStr.trim()
    }

    /**
     * "?" takes precedence over "!", and a mark is prepended only if its inverted form is not
     * already present. For example, "Qué?" gives "¿Qué?".
     */
    fun addInvertedPunctuation(expression: String): String {
        val convertedStr: String
        if (expression.contains("?") && !expression.contains("¿"))
            convertedStr = "¿" + expression
        else if (expression.contains("!") && !expression.contains("¡"))
            convertedStr = "¡" + expression
        else convertedStr = expression
        return convertedStr
    }
    /**
     * Expects any inverted mark to be the first character: that character is dropped and the mark
     * is re-added before the lowercased rest. For example, "¿Qué?" gives "¿qué?".
     */
    fun normalizeCase(expression: String): String {
        val convertedStr: String
        if (!expression.contains("¿") && !expression.contains("¡")) {
            convertedStr = expression.toLowerCase(Locale.ROOT)
        } else if (expression.contains("¿")) {
            val subStr = expression.substring(1, expression.length)
            convertedStr = "¿" + subStr.toLowerCase(Locale.ROOT)
        } else {
            val subStr = expression.substring(1, expression.length)
            convertedStr = "¡" + subStr.toLowerCase(Locale.ROOT)
        }
        return convertedStr
    }


    /**
     * Tries a bundled drawable first, then a .jpg of the same name in the private "images"
     * directory (returned as a Uri), then the fallback drawable id. Callers get an Int, a Uri or
     * null, and must check the type.
     */
    private fun findImage(context: Context, imageNameStr: String): Any? {
        var resourceId: Int? = findDrawableId(context, imageNameStr)
        if (resourceId == null) {
            val internalImagesDir = context.getDir("images", Context.MODE_PRIVATE)
            val internalImageFile = File(internalImagesDir, "${imageNameStr}.jpg")
            if (internalImageFile.exists()) {
                return Uri.fromFile(internalImageFile)
            }
            resourceId = findDrawableId(context, "img_plane_full")
        }
        return resourceId
    }
    /**
     * Builds names such as "<iso>_int_lvl2_001" for intermediate unit 2. Unknown levels use the
     * beginner pattern.
     */
    fun findLevelImage(context: Context, targetLangISO: String, languageLevel: String, unitNo: Int  ): Any? {
        var imgName = ""

        if (languageLevel == "beginner") imgName = String.format("%s_beg_lvl%d_001", targetLangISO, unitNo)
        else if (languageLevel == "intermediate") imgName = String.format("%s_int_lvl%d_001", targetLangISO, unitNo)
        else if (languageLevel == "advanced") imgName = String.format("%s_adv_lvl%d_001", targetLangISO, unitNo)
        else if (languageLevel == "business") imgName = String.format("%s_pro_lvl%d_001", targetLangISO, unitNo)
        else imgName = String.format("%s_beg_lvl%d_001", targetLangISO, unitNo)
        DebugLog.log(this, "FOLLOW - imgName $imgName - languageLevel $languageLevel")

        return findImage(context, imgName);
    }

    /**
     * Inverse of getLevelFromCode. Beginner and unknown levels keep the bare name.
     */
    fun appendLevelSuffix(rawLanguage: String, languageLevel: String) =
        when (languageLevel) {
            "beginner" -> rawLanguage
            "intermediate" -> "${rawLanguage}_int"
            "advanced" -> "${rawLanguage}_adv"
            "business" -> "${rawLanguage}_pro"
            else -> rawLanguage
        }


    /**
     * The unit number is appended after a literal "00", so unit 3 gives "..._art_003".
     */
    fun findLessonImage(context: Context, targetLangISO: String, languageLevel: Int, unitNo: Int  ): Any? {
        val imgName = String.format("%s_lvl%d_art_00%d", targetLangISO, languageLevel, unitNo);
        return findImage(context, imgName);
    }

    fun findDrawableId(context: Context, drawableName: String): Int? {
        // getIdentifier returns 0 when no drawable matches, so this maps 0 to null.
        val resourceId = context.resources.getIdentifier(drawableName, "drawable",  context.packageName) //getting the image Id
        return if (resourceId > 0) resourceId else null
    }
    fun getBadgeId(context: Context, lessonNo: Int): Int? {
        val resourceId = context.resources.getIdentifier(String.format("badge_%d", lessonNo), "drawable",  context.packageName)
        return if (resourceId > 0) resourceId else null
    }

    /**
     * Lowercases with the default locale before matching. Portuguese maps to the Brazilian tag,
     * and any unknown name falls back to "en_US".
     */
    fun getLocaleTag(lang: String): String {
        return when (lang.toLowerCase(Locale.getDefault())) {
            "french" -> "fr_FR"
            "greek" -> "el_GR"
            "english" -> "en_US"
            "spanish" -> "es_ES"
            "german" -> "de_DE"
            "italian" -> "it_IT"
            "russian" -> "ru_RU"
            "portuguese" -> "pt_BR"
            "tunisian" -> "ar_TN"
            "chinese" -> "zh_CN"
            "japanese" -> "ja_JP"
            else -> "en_US"
        }
    }

    /**
     * Looks up the name among raw resources first. If that fails and the name contains "_el_"
     * after its first character, the lookup is retried with "_gr_". Null means neither lookup
     * succeeded.
     */
    fun findAudioResource(context: Context, audioFileName: String): Int?  {
        var audioId = context.resources.getIdentifier(audioFileName, "raw", context.packageName)
        if (audioId > 0) return audioId
        // Greek audio may be stored under _gr_ instead of _el_
        if (audioFileName.indexOf("_el_") > 0) {
            val correctedGreekAudioName = audioFileName.replace("_el_", "_gr_")
            val audioId2 = context.resources.getIdentifier(correctedGreekAudioName, "raw", context.packageName)
            if (audioId2 > 0) return audioId2
        }

        return null
        }

        /**
         * Unlike the lookups above, this passes through 0 when the resource is missing instead of
         * returning null.
         */
        fun getRawResourceId(context: Context, resourceName: String): Int {
        return context.resources.getIdentifier(resourceName, "raw", context.packageName)
    }

    /**
     * True only while the current time is earlier than the fixed date, which SimpleDateFormat
     * parses as midnight in the default time zone.
     */
    fun isBeforeDeadline(): Boolean {
        val dateToCompare = "30-05-2020"
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ROOT)
        val compareToDate: Date? = dateFormat.parse(dateToCompare)
        return (compareToDate != null && Date().compareTo(compareToDate) < 0)
    }

    /**
     * Keeps the part before the first "@", so "name@host" gives "name". Input without "@" is
     * returned unchanged.
     */
    fun stripEmailDomain(email : String): String {
        var returnName = email;
        if (email.indexOf("@") > -1)
            returnName = email.substring(0, email.indexOf("@"));
        return returnName
    }
    fun getAmazonUrl(): String {
        return "https://www.amazon.com/dp/PRODUCT_ID"
    }
    fun getCalendlyUrl(sourceLang: String, targetLang: String): String {
        return "https://calendly.com/example-team/english_beginner_es"
    }
    fun getTikTokUrl(): String {
        return "https://www.tiktok.com/@example_account"
    }

    /**
     * Thin aliases that delegate directly. getLevelBonus therefore returns the same numbers as
     * getLevelQuota.
     */
    fun getLevelBonus(languageLevel: String) = getLevelQuota(languageLevel)
    fun getUnitsForLevel(languageLevel: String) = getLevelUnits(languageLevel)
    fun getLevelImage(context: Context, targetLangISO: String, languageLevel: String, unitNo: Int) = findLevelImage(context, targetLangISO, languageLevel, unitNo)
    fun getBadgeImage(context: Context, lessonNo: Int) = getBadgeId(context, lessonNo)
    fun getBundledSoundRes(context: Context, audioFileName: String) = findAudioResource(context, audioFileName)
    /**
     * Has no side effect: it just returns the result of isLanguagePairEnabled.
     */
    fun recordLanguageChoice(sourceLang: String, targetLang: String) = isLanguagePairEnabled(sourceLang, targetLang)
}
