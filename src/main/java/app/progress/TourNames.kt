/*
 * Serves a fixed string from per-course tables, chosen by course name, a group index and a 1-based
 * experienceIndex. Spanish courses get the same four numeric strings whatever the index. French
 * courses get readable tour titles for indexes 1, 10 and 11 and eleven-character strings for 2,
 * while every other course gets eleven-character strings for 1, 2, 10 and 11. The lists are
 * rebuilt on each call.
 */
package app.progress

import app.model.Language

object TourNames {

    private fun namesFor(language: Language, index: Int): ArrayList<String> {
        // courseName is compared exactly, so only "spanish" and "french" get their own tables.
        return if (language.courseName == "spanish") {
            arrayListOf("133087", "5362", "62713", "9670")
        } else if (language.courseName == "french") {
            when (index) {
                1 -> arrayListOf(
                    "3-4 Day Tours to get a quick look around",
                    "7 Day Tours to get into more details",
                    "10+ Day Tours to really feel the vibrant culture",
                    "Tours for the most intrepid travellers"
                )
                2 -> arrayListOf(
                    "17P03r1wQ0Q", "n_pqG1VEw2w", "I60A8-iORm8", "FOR9KpwgNrA",
                    "9j1w7kfYbSE", "er2tS8vWXHs", "HDZsO7105Ds", "ZdEFhMR16OE"
                )
                10 -> arrayListOf(
                    "Isle of Skye - 3 Days",
                    "The Highlands & Loch Ness - 3 Days",
                    "Scottish Escape - 7 Days",
                    "Highland Fling - 5 Days"
                )
                11 -> arrayListOf(
                    "Melbourne and the Great Ocean Road - 4 Days",
                    "Great Ocean Road East - 4 Days",
                    "Welcome To Melbourne - 8 Days",
                    "Great Ocean Road Adventure - 3 Days"
                )
                else -> arrayListOf("")
            }
        } else {
            // Indexes 1 and 2 hold ten entries, while 10 and 11 hold eight.
            when (index) {
                1 -> arrayListOf(
                    "bcxenb59kqQ", "oKp5jQQQbDc", "vH_Q5kgXJ_A", "6xmkeiMoDYg",
                    "LAS00NH8aFs", "S9zG5nhHYv8", "t0CIKRTsXMA", "WGXxcbgujWs",
                    "K3ScXxm2tWU", "I7jIy35Fi2M"
                )
                2 -> arrayListOf(
                    "OUGsUkW6Rh0", "p0JdibMH_Ek", "5QwTJbEydXA", "g-FH4-kKJbE",
                    "HqH-e2qFlWY", "NALXQ5hkQ5I", "ckXBf7b-q4U", "pWBAXRl6u3I",
                    "CmNIfzVo3d4", "4Gm5EyzOoU4"
                )
                10 -> arrayListOf(
                    "aiE_t4fqerQ", "rYEPBg72bvk", "M1w4_9yTLb8", "Y7DVQ8vR1Cs",
                    "0HrBuuPKFFc", "TAtu6KFUIyg", "QRsK2r09s0s", "ciZ1INljc5k"
                )
                11 -> arrayListOf(
                    "ZjqBTeowZGk", "PLF5CzStsxM", "-8cz6AwiL2E", "N-xqJTEDL0Y",
                    "YmbnzN7vhhk", "aY8k3ZfNPPI", "i_kzEslF9rg", "C62FVWsm4AY"
                )
                else -> arrayListOf("")
            }
        }
    }

    fun nameAt(language: Language, index: Int, experienceIndex: Int): String {
        val names = namesFor(language, index)
        // experienceIndex is 1-based: a French course with index 10 and experienceIndex 3 gives
        // "Scottish Escape - 7 Days". An index with no list yields a one-element list, and any
        // position past a list's end throws IndexOutOfBoundsException.
        return names[experienceIndex - 1]
    }
}
