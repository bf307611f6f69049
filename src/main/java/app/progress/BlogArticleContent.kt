/*
 * Maps a TravelCategory to hard-coded English article content: an image resource, a title, a list
 * of paragraphs and a list of short highlights. Only METHODOLOGY and STUDY_ABROAD have content.
 * Every other category gets 0 for the image, an empty title, and empty lists. For both covered
 * categories, the paragraph list and the highlight list each hold six entries in matching order,
 * so index i of one lines up with index i of the other. Each getter is looked up independently, so
 * a caller combines them by passing the same category to each.
 */
package app.progress

import app.adapters.TravelCategory
import com.jalranix.app_fr.R

/**
 * Provides the full content of each blog article.
 */
internal object BlogArticleContent {

    // ==================== Image resource ====================

    fun getArticleImageRes(blogArticleType: TravelCategory): Int {
        // Both covered categories share the same drawable. Any other category returns 0 rather
        // than a drawable id, so a caller must test for it before loading an image.
        return when (blogArticleType) {
            TravelCategory.METHODOLOGY, TravelCategory.STUDY_ABROAD -> R.drawable.certif_skill_1
            else -> 0
        }
    }

    // ==================== Title ====================

    fun getArticleTitle(blogArticleType: TravelCategory): String {
        // Titles are literal English strings, not string resources, so they do not change with the
        // device locale.
        return when (blogArticleType) {
            TravelCategory.METHODOLOGY -> "What are the 6 principles of our methodology?"
            TravelCategory.STUDY_ABROAD -> "Why is studying abroad so great?"
            else -> ""
        }
    }

    // ==================== Paragraphs ====================

    fun getArticleParagraphs(blogArticleType: TravelCategory): ArrayList<String> {
        // Each call builds a fresh ArrayList, so a caller can modify the returned list without
        // affecting later calls.
        return when (blogArticleType) {
            // Six entries. The first is shown by the highlight "Logic is king" and the last by
            // "Motivation, motivation", following the order in getArticleHighlights.
            TravelCategory.METHODOLOGY -> arrayListOf(
                "Memorising things that don't seem logic is hard. A new language often comes with a new way of building phrases, so you have to be very careful." +
                        "Learning phrases that you can't build on your own is stupid, even if it may appear useful at first! Never start a language by learning " +
                        "how to say : what's your name OR how old are you! These structures are too hard to understand in the first place.",
                "Some teachers tend to think that difficulty plays a vital role in the memorisation process. Well if you have an hour ahead of you," +
                        " good for you, but if you have a few minutes, you will not bother. So we made everything extra easy for you!",
                "Your attention span is likely very small! We're all the same, so if we want you to focus, we'd better be short. Well that's exactly what we did. " +
                        "Every lesson takes no more than 5 minutes.",
                "Our brain is great, but it's not great for everything. Memorising things about two different subjects at the same time is something we're usually bad at!" +
                        " So each of our lessons is focused on one sole concept. It makes the learning so much easier!",
                "A lot of people think it's good to do multiple types of exercises to learn better." +
                        " We think it's not true. Our brain is so much more effective when it doesn't have to switch from one way of doing things to another in the middle of the same task!" +
                        " In our lessons, you'll always do one sole thing: either you write, you listen, or you talk. You never do two at the same time.",
                "We all know that motivation is key so we coupled the learning with something everyone loves: travelling!" +
                        " Every level is a represented by a city, every lesson is a walk in this city. The more you learn, the more you travel."
            )

            TravelCategory.STUDY_ABROAD -> arrayListOf(
                "The biggest reason you should consider a study abroad program is the opportunity to see the world ." +
                        " By studying abroad, you will experience a brand-new country with incredible new outlooks, customs and activities. " +
                        "The benefits of studying abroad include the opportunity to see new terrains, natural wonders, museums and landmarks of your host nation.\n",
                "Another reason you might consider studying abroad is for the chance to experience different styles of education. By enrolling " +
                        "in a study abroad program, you\u2019ll have the chance to see a side of your major that you may not have been exposed to at home.\n\n" +
                        "You\u2019ll find that completely immersing yourself in the education system of your host country is a great way to really experience and understand the people, its traditions, and its culture. Education is the centerpiece of any study abroad trip\u2014it is, after all, a study abroad program\u2014and choosing the right school is a very important factor.",
                "Many students who choose to study abroad are leaving their home for the first time. When they arrive in their new host country, they are fascinated by the distinct cultural perspectives. " +
                        "When you study abroad you will find incredible new foods, customs, traditions, and social atmospheres." +
                        "\n\nYou will find that you have a better understanding and appreciation for the nation\u2019s people and history. You will have the opportunity to witness a completely new way of life.",
                "Chances are if you\u2019re planning on studying abroad, one of the major draws is the opportunity to study a foreign language. Studying abroad grants you the opportunity to completely" +
                        " immerse yourself in a new language, and there is no better way to learn than to dive right in." +
                        "\n\nIn addition to the considerable language practice you will get just in day to day life, your host university will likely offer language courses to provide you with a more formal education. " +
                        "Immerse yourself in a new culture and go beyond a purely academic experience",
                "When you finish your study abroad program and return home, you will return with a new perspective on culture, language skills, a great education, and a willingness to learn. " +
                        "Needless to say, all of these are very attractive to future employers." +
                        "\n\nMany students find that they love their host country so much that they decide to seek work there. If you can relate, you will find that a local education will be very valuable when searching for a potential job in that country.",
                "One of the biggest benefits of studying abroad is the opportunity to meet new lifelong friends from different backgrounds. " +
                        "While studying abroad, you will attend school and live with students from your host country. This gives you the opportunity to really get to know and create lasting relationships with your fellow students." +
                        "\n\nAfter the study abroad program ends, make an effort stay in contact with your international friends. " +
                        "In addition to rewarding personal relationships, these friends can also be important networking tools later down the road."
            )

            else -> ArrayList<String>()
        }
    }

    // ==================== Highlights ====================

    fun getArticleHighlights(blogArticleType: TravelCategory): ArrayList<String> {
        // The order here must match getArticleParagraphs. Reordering or inserting in one list
        // without the other would shift every later highlight onto the wrong paragraph.
        return when (blogArticleType) {
            TravelCategory.METHODOLOGY -> arrayListOf(
                "Logic is king", "Easy is not negotiable", "Small bit of knowledge",
                "One lesson, one concept", "No mix of exercises", "Motivation, motivation"
            )

            // For example, index 3, "Hone your language skills", lines up with paragraph index 3,
            // which is the foreign-language paragraph.
            TravelCategory.STUDY_ABROAD -> arrayListOf(
                "See the world", "Educate yourself",
                "Take in a new culture", "Hone your language skills",
                "Open new career opportunities", "Make international friends"
            )

            else -> ArrayList<String>()
        }
    }
}
