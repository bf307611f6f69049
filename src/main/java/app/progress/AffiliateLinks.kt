/*
 * Maps a Language to a fixed tracking URL in two steps: forLanguage picks a helper by
 * sourceLanguage, and the Spanish, English and German helpers then branch on the course name after
 * passing it through LanguageHelper.stripLevelSuffix. The French, Italian and Brazilian helpers
 * return one constant whatever the course. Nothing is stored, so each result depends only on the
 * Language passed in.
 */
package app.progress

import app.model.Language

// Tutoring affiliate links, chosen by source language and then by course language.
object AffiliateLinks {

    fun forLanguage(language: Language): String {
        // Matching is exact and case-sensitive; "brazilian" and "portuguese" share one helper, and
        // any other source language gets an empty string.
        return when (language.sourceLanguage) {
            "spanish" -> spanishUrl(language)
            "english" -> englishUrl(language)
            "french" -> frenchUrl(language)
            "german" -> germanUrl(language)
            "brazilian", "portuguese" -> brazilianUrl(language)
            "italian" -> italianUrl(language)
            else -> ""
        }
    }

    private fun spanishUrl(language: Language): String {
        // Unlisted course names fall back to the same URL as the "english" branch.
        return when (LanguageHelper.stripLevelSuffix(language.courseName)) {
            "english" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=36"
            "french" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=41"
            "german" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=37"
            else -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=36"
        }
    }

    private fun englishUrl(language: Language): String {
        // Here the fallback for unlisted courses carries no url_id parameter.
        return when (LanguageHelper.stripLevelSuffix(language.courseName)) {
            "spanish" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=39"
            "french" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=41"
            "german" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=37"
            else -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID"
        }
    }

    private fun frenchUrl(language: Language): String {
        // The course is not consulted; every French-source course gets this URL.
        return "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=35"
    }

    private fun germanUrl(language: Language): String {
        return when (LanguageHelper.stripLevelSuffix(language.courseName)) {
            "english" -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=34&url_id=34"
            else -> "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID&url_id=34"
        }
    }

    private fun italianUrl(language: Language): String {
        // Returns the same URL as brazilianUrl, with no url_id.
        return "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID"
    }

    private fun brazilianUrl(language: Language): String {
        return "http://tracking.preply.com/aff_c?offer_id=7&aff_id=YOUR_AFFILIATE_ID"
    }
}
