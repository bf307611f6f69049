/*
 * Builds lists of Expression rows for the different lesson kinds by querying the "expressions"
 * table for one language pair over a range of unit indices. Most public builders turn a level
 * number into a unit range through LanguageHelper's level bonus, then pass that range to
 * fetchLessonExpressions. That method samples rows, filters them by word count and duplicate
 * targets, optionally shuffles them and caps the result. The other queries read a single unit, the
 * units just before one, a pronunciation code or a search word directly. Each query collects its
 * rows through side effects inside a MapRowParser, and the list that parseList returns is ignored.
 */
package app.progress

import android.content.Context
import app.model.Expression
import app.model.Language
import java.util.Random
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.select

/**
 * Holds only the Context, which is used for database access, for reading the current language from
 * settings and for the unit repository.
 */
class LessonFactory(private val context: Context) {

    /**
     * Returns rows whose unitIndex lies in startUnit..endUnit inclusive, keeping one row per
     * unitStep counted rows. It keeps only targets with at least minWords words and, when
     * uniqueTargets is set, only the first row for each exact target string. The result is then
     * shuffled if asked and cut to maxExpressions. unitStep must be positive, because
     * Random.nextInt throws otherwise.
     */
    private fun fetchLessonExpressions(sourceLanguage: String, targetLanguage: String, startUnit: Int, endUnit: Int, unitStep: Int, maxExpressions: Int, shuffle: Boolean, minWords: Int, uniqueTargets: Boolean): ArrayList<Expression> {
        var currentUnitIndex = 0
        // Rows are sampled every unitStep rows, starting from a random offset
        var rowCounter = Random().nextInt(unitStep)
        // Always equals expressions.size at the end, because it is incremented exactly where a row
        // is added.
        var addedCount = 0
        val levelString = LanguageHelper.getLevelFromCode(targetLanguage)
        val expressions = ArrayList<Expression>()
        val seenTargets = ArrayList<String>()

        getDatabase(context).use {
            select("expressions")
                    .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unitIndex >= ? AND unitIndex <= ? ",
                            targetLanguage,
                            sourceLanguage,
                            startUnit.toString(),
                            endUnit.toString())
                    .parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            // The cast expects the column to arrive as a Long; any other type
                            // throws ClassCastException.
                            currentUnitIndex = (columns.getValue("unitIndex") as Long).toInt()
                            // Beginner courses skip every third unit
                            if (levelString == "beginner" && currentUnitIndex % 3 == 0) return 1
                            // Incremented after the beginner check, so skipped rows do not shift
                            // the sampling. With unitStep 3 and a starting counter of 1, the first
                            // counted row raises it to 2 and is dropped, the second reaches 3 and
                            // is kept, then the fifth, the eighth and so on. With unitStep 1 the
                            // counter starts at 0 and every counted row is kept.
                            rowCounter++
                            if (rowCounter % unitStep == 0) {
                                val expression = Expression.factory.create(columns)
                                val target = expression.targetExpression
                                // Counts the pieces between single spaces after normalizeText and
                                // trim, so an empty target counts as one word and minWords 1 lets
                                // every row pass.
                                val wordCount = target.normalizeText().trim().split(" ").size
                                if (wordCount >= minWords) {
                                    // seenTargets only records targets that passed the word
                                    // filter, and the comparison is exact string equality, so a
                                    // difference in case or punctuation makes a separate target.
                                    if (!uniqueTargets || !seenTargets.contains(target)) {
                                        seenTargets.add(target)
                                        expressions.add(expression)
                                        addedCount++
                                    }
                                }
                            }
                            return 1
                        }
                    })
        }

        // Shuffling before the cap makes the capped result a random subset; without a shuffle, the
        // first maxExpressions rows in query order are kept.
        if (shuffle) expressions.shuffle()
        if (addedCount > maxExpressions) {
            val output = ArrayList<Expression>()
            for (i in 0 until maxExpressions) output.add(expressions[i])
            DebugLog.log(this, "FOLLOW - lesson nb of expressions ${output.size}")
            return output
        }
        DebugLog.log(this, "FOLLOW - lesson nb of expressions ${expressions.size}")
        return expressions
    }

    /**
     * Returns every row from the count units directly before unitIndex, in query order, with no
     * word or duplicate filter; count 2 and unitIndex 10 read units 8 and 9.
     */
    private fun queryPreviousUnits(count: Int, unitIndex: Int, sourceLang: String, targetLang: String): ArrayList<Expression> {
        val expressions = ArrayList<Expression>()
        getDatabase(context).use {
            select("expressions")
                    .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unitIndex >= ? AND unitIndex <= ?",
                            targetLang, sourceLang, (unitIndex - count).toString(), (unitIndex - 1).toString())
                    .parseList(object : MapRowParser<Expression> {
                        override fun parseRow(columns: Map<String, Any?>): Expression {
                            val expression = Expression.factory.create(columns)
                            expressions.add(expression)
                            return expression
                        }
                    })
        }
        return expressions
    }

    /**
     * Units start at (level - 1) times the bonus for languageLevel, plus one, and span unitCount
     * units; with a bonus of 6, level 3 and unitCount 4 give units 13 to 16. Only a shuffleLevel
     * above 1 shuffles, and the cap is 999.
     */
    fun buildLevelLesson(level: Int, unitCount: Int, oCurLanguageSystem: Language, languageLevel: String, shuffleLevel: Int, minWords: Int): ArrayList<Expression> {
        val firstUnit = (level - 1) * LanguageHelper.getLevelBonus(languageLevel) + 1
        val lastUnit = firstUnit + unitCount - 1
        val shuffle = shuffleLevel > 1
        return fetchLessonExpressions(oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName, firstUnit, lastUnit, 1, 999, shuffle, minWords, true)
    }

    /**
     * Spans three times the level bonus for the current course; with a bonus of 4, level 2 gives
     * units 13 to 24. There is no sampling, and the rows are shuffled, have at least two words and
     * have unique targets.
     */
    fun buildTripleUnitLesson(level: Int): ArrayList<Expression> {
        val language = context.getSettings().currentLanguage()
        val levelString = LanguageHelper.getLevelFromCode(language.courseName)
        val levelBonus = LanguageHelper.getLevelBonus(levelString)
        val firstUnit = (level - 1) * levelBonus * 3 + 1
        val lastUnit = firstUnit - 1 + levelBonus * 3
        DebugLog.log(this, "FOLLOW - first unit index: $firstUnit | last unit index: $lastUnit")
        return fetchLessonExpressions(language.sourceLanguage, language.courseName, firstUnit, lastUnit, 1, 999, true, 2, true)
    }

    /**
     * Covers one level's units for the given language without shuffling, so the cap of 99 keeps
     * the first rows in query order; with a bonus of 5, level 2 gives units 6 to 10.
     */
    fun buildUnitLesson(level: Int, oCurLanguageSystem: Language): ArrayList<Expression> {
        val levelString = LanguageHelper.getLevelFromCode(oCurLanguageSystem.courseName)
        val levelBonus = LanguageHelper.getLevelBonus(levelString)
        val firstUnit = (level - 1) * levelBonus + 1
        return fetchLessonExpressions(oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName, firstUnit, firstUnit + levelBonus - 1, 1, 99, false, 2, true)
    }

    fun buildRangeLesson(lessonNumber: Int, firstUnit: Int, lastUnit: Int, sourceLang: String, targetLang: String): ArrayList<Expression> {
        // Despite its name, this value is passed as maxExpressions: six expressions for lesson 1,
        // eight for any other lesson number.
        val maxWords = if (lessonNumber == 1) 6 else 8
        return fetchLessonExpressions(sourceLang, targetLang, firstUnit, lastUnit, 1, maxWords, true, 2, true)
    }

    /**
     * Draws from the two units before unitIndex, shuffled, and cuts the list to a size that grows
     * with the unit: below 12 it is 5, from 12 to 23 it is 7, and from 24 up it is 8.
     */
    fun buildRecapSample(unitIndex: Int, sourceLang: String, targetLang: String): ArrayList<Expression> {
        val expressions = queryPreviousUnits(2, unitIndex, sourceLang, targetLang)
        expressions.shuffle()
        val sampleSize = if (unitIndex < 12) 5 else if (unitIndex < 24) 7 else 8
        if (expressions.size > sampleSize) {
            val output = ArrayList<Expression>()
            for (i in 1..sampleSize) output.add(expressions[i])
            return output
        }
        return expressions
    }

    /**
     * Uses the same span of three times the level bonus as buildTripleUnitLesson but samples one
     * row in three. Variants 1, 2 and 3 cap the lesson at 9, 10 and 12 expressions; any other
     * variant gives a cap of 0, so a non-empty result becomes an empty list.
     */
    fun buildUnitSetLesson(level: Int, variant: Int, lessonType: String): ArrayList<Expression> {
        val language = context.getSettings().currentLanguage()
        val levelString = LanguageHelper.getLevelFromCode(language.courseName)
        val levelBonus = LanguageHelper.getLevelBonus(levelString)
        val firstUnit = (level - 1) * levelBonus * 3 + 1
        val lastUnit = firstUnit - 1 + levelBonus * 3
        DebugLog.log(this, "FOLLOW - first unit index: $firstUnit | last unit index: $lastUnit")
        val maxWords: Int = when (variant) {
            1 -> 9
            2 -> 10
            3 -> 12
            else -> 0
        }
        return fetchLessonExpressions(language.sourceLanguage, language.courseName, firstUnit, lastUnit, 3, maxWords, true, 2, true)
    }

    fun buildSimpleLesson(unitIndex: Int, sourceLang: String, targetLang: String): ArrayList<Expression> {
        return queryMinWordExpressions(unitIndex, sourceLang, targetLang, 1)
    }

    /**
     * startUnit is passed as fetchLessonExpressions' unitStep, so it sets the sampling stride
     * rather than the first unit. For example, an end recap with variant 1 keeps one row in four
     * over the whole level, unshuffled and capped at 8.
     */
    fun buildTypedLesson(level: Int, sourceLang: String, targetLang: String, variant: Int, lessonType: String): ArrayList<Expression> {
        var shuffle = true
        var unitLimit = 99
        var startUnit = 1

        // Lesson types outside these six, including mid_recap_podcast, keep the defaults:
        // shuffled, capped at 99 and with no sampling.
        when (lessonType) {
            "mid_recap_oral", "mid_recap_written", "mid_recap_audio" -> {
                when (variant) {
                    1 -> { shuffle = false; unitLimit = 8 }
                    2 -> { unitLimit = 10 }
                    3 -> { unitLimit = 12 }
                    else -> { unitLimit = 99 }
                }
                startUnit = 1
            }
            "end_recap_oral", "end_recap_written", "end_recap_audio" -> {
                when (variant) {
                    1 -> { shuffle = false; unitLimit = 8; startUnit = 4 }
                    2 -> { unitLimit = 10; startUnit = 3 }
                    3 -> { unitLimit = 12; startUnit = 2 }
                    else -> { unitLimit = 99; startUnit = 1 }
                }
            }
        }

        lessonType.contains("oral")

        val levelString = LanguageHelper.getLevelFromCode(targetLang)
        val levelUnits = LanguageHelper.getLevelBonus(levelString)
        val units: Int
        val firstUnit: Int

        // Mid recaps start at the level's first unit but only cover half of its units
        if (lessonType == "mid_recap_oral" || lessonType == "mid_recap_written" || lessonType == "mid_recap_audio" || lessonType == "mid_recap_podcast") {
            // Integer division rounds down, so a level of 5 units gives a mid recap over its first
            // 2 units.
            units = levelUnits / 2
            firstUnit = (level - 1) * levelUnits + 1
        } else {
            units = levelUnits
            firstUnit = (level - 1) * units + 1
        }

        return fetchLessonExpressions(sourceLang, targetLang, firstUnit, firstUnit + units - 1, startUnit, unitLimit, shuffle, 2, true)
    }

    /**
     * Works like buildLevelLesson but always shuffles, caps at 99 and uses minWords 1, which lets
     * every row through the word filter.
     */
    fun buildLevelRecap(level: Int, unitCount: Int, oCurLanguageSystem: Language, languageLevel: String): ArrayList<Expression> {
        val bonus = LanguageHelper.getLevelBonus(languageLevel)
        val firstUnit = (level - 1) * bonus + 1
        return fetchLessonExpressions(oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName, firstUnit, firstUnit + unitCount - 1, 1, 99, true, 1, true)
    }

    /**
     * Treats level as a unit index and reads the units just before it: two units when the level
     * falls at position 3 or 9 of each twelve-level cycle, four otherwise.
     */
    fun buildMixedLesson(level: Int, sourceLang: String, targetLang: String): ArrayList<Expression> {
        // Maps level onto 1..12; for example, level 15 gives cycle 3 and level 24 gives 12.
        val cycle = (level - 1) % 12 + 1
        val lookback = if (cycle == 3 || cycle == 9) 2 else 4
        val expressions = queryPreviousUnits(lookback, level, sourceLang, targetLang)
        // The cap is 5 up to level 36, 6 up to level 108 and 8 above that.
        val maxExpressions = if (level <= 36) 5 else if (level <= 108) 6 else 8

        if (expressions.size > maxExpressions) {
            val output = ArrayList<Expression>()
            // Keeps the first multi-word rows in query order until the cap is reached, so the
            // later shuffle only reorders them. The result can fall short of the cap when few
            // targets have two or more words.
            expressions.forEach { expr ->
                val wordCount = expr.targetExpression.normalizeText().trim().split(" ").size
                if (wordCount >= 2 && output.count() < maxExpressions) output.add(expr)
            }
            output.shuffle()
            return output
        }
        // Below the cap, no word filter is applied.
        expressions.shuffle()
        return expressions
    }

    /**
     * Takes every unit from 1 to lastUnit of the current course, shuffled, with at least two words
     * and unique targets.
     */
    fun buildFirstUnitsLesson(lastUnit: Int): ArrayList<Expression> {
        val language = context.getSettings().currentLanguage()
        DebugLog.log(this, "FOLLOW - first unit index: 1 | last unit index: $lastUnit")
        return fetchLessonExpressions(language.sourceLanguage, language.courseName, 1, lastUnit, 1, 999, true, 2, true)
    }

    /**
     * Applies the same word and duplicate filters as fetchLessonExpressions over one level's
     * units, but with no sampling, beginner skipping, shuffling or cap; level 3 with a bonus of 6
     * reads units 13 to 18.
     */
    fun queryUnitExpressions(level: Int, sourceLang: String, targetLang: String, minWords: Int, uniqueOnly: Boolean): ArrayList<Expression> {
        val expressions = ArrayList<Expression>()
        val levelString = LanguageHelper.getLevelFromCode(targetLang)
        val levelBonus = LanguageHelper.getLevelBonus(levelString)
        val firstUnit = (level - 1) * levelBonus + 1
        val seenTargets = ArrayList<String>()

        getDatabase(context).use {
            select("expressions")
                    .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unitIndex >= ? AND unitIndex <= ? ",
                            targetLang,
                            sourceLang,
                            firstUnit.toString(),
                            (firstUnit + levelBonus - 1).toString())
                    .parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            val expression = Expression.factory.create(columns)
                            val target = expression.targetExpression
                            val wordCount = target.normalizeText().trim().split(" ").size
                            if (wordCount >= minWords) {
                                if (!uniqueOnly || !seenTargets.contains(target)) {
                                    seenTargets.add(target)
                                    expressions.add(expression)
                                }
                            }
                            return 1
                        }
                    })
        }
        return expressions
    }

    /**
     * Reads exactly one unit. The default minWords of 1 keeps every row, so buildSimpleLesson
     * returns the whole unit in query order.
     */
    fun queryMinWordExpressions(unitIndex: Int, sourceLang: String, targetLang: String, minWords: Int = 1): ArrayList<Expression> {
        val expressions = ArrayList<Expression>()
        getDatabase(context).use {
            select("expressions")
                    .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unitIndex == ? ",
                            targetLang, sourceLang, unitIndex.toString())
                    .parseList(object : MapRowParser<Expression> {
                        override fun parseRow(columns: Map<String, Any?>): Expression {
                            val expression = Expression.factory.create(columns)
                            val target = expression.targetExpression
                            val wordCount = target.normalizeText().trim().split(" ").size
                            // Rows below minWords are still returned to parseList but are not
                            // added to the result.
                            if (wordCount >= minWords) expressions.add(expression)
                            return expression
                        }
                    })
        }
        return expressions
    }

    /**
     * Looks only at units up to the last one that UserUnitRepository reports for the current
     * course.
     */
    fun queryByPronunciation(code: String): ArrayList<Expression> {
        val language = context.getSettings().currentLanguage()
        val lastUnitIndex = UserUnitRepository(context).getLastUnitIndex(language.courseName)
        val expressions = ArrayList<Expression>()

        getDatabase(context).use {
            // The patterns treat pronunciationCode as a semicolon-separated list, matching the
            // code as the whole value, the first entry, the last entry or a middle entry. A plain
            // substring match would also hit longer codes that contain it.
            select("expressions")
                    .whereArgs("targetLanguage == {_target} AND sourceLanguage == {_source} AND unitIndex <= {_unitIndex} AND ( pronunciationCode LIKE {_code} OR pronunciationCode LIKE {_code1} OR pronunciationCode LIKE {_code2} OR pronunciationCode LIKE {_code3} )",
                            "_target" to language.courseName,
                            "_source" to language.sourceLanguage,
                            "_unitIndex" to lastUnitIndex.toString(),
                            "_code" to code,
                            "_code1" to "$code;%",
                            "_code2" to "%;$code",
                            "_code3" to "%;$code;%")
                    .parseList(object : MapRowParser<Expression> {
                        override fun parseRow(columns: Map<String, Any?>): Expression {
                            val expression = Expression.factory.create(columns)
                            expressions.add(expression)
                            return expression
                        }
                    })
        }
        return expressions
    }

    /**
     * Returns at most ten expressions from units the user has reached whose target contains word
     * as a whole word.
     */
    fun searchExpressions(word: String): ArrayList<Expression> {
        val language = context.getSettings().currentLanguage()
        val lastUnitIndex = UserUnitRepository(context).getLastUnitIndex(language.courseName)
        // Question and exclamation marks are removed before both the SQL LIKE and the regex use
        // the word.
        val safeWord = word.replace("?", "").replace("!", "").trim()
        // Regex.escape makes the word's characters match literally. The \b boundaries reject
        // partial-word hits that the LIKE prefilter lets through, such as "cat" inside
        // "concatenate".
        val pattern = ".*\\b${Regex.escape(safeWord)}\\b.*"
        var matchCount = 0
        val matches = ArrayList<Expression>()

        getDatabase(context).use {
            // LIMIT 40 is part of the where text, so at most 40 rows reach the regex check, and
            // fewer than ten matches can come back even when more rows would match.
            select("expressions")
                    .whereSimple("sourceLanguage == ? AND targetLanguage == ? AND unitIndex <= ? AND targetExpressions LIKE ? LIMIT 40",
                            language.sourceLanguage, language.courseName, lastUnitIndex.toString(), "%$safeWord%")
                    .parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            val expression = Expression.factory.create(columns)
                            // Rows in units whose index is a multiple of three are left out of
                            // search results.
                            if (expression.unitIndex % 3 != 0) {
                                val target = expression.targetExpression
                                if (Regex(pattern).matches(target)) {
                                    // matchCount tracks matches.size, so once ten matches are
                                    // held, later rows are still parsed but dropped.
                                    if (matchCount < 10) { matchCount++; matches.add(expression) }
                                }
                            }
                            return 1
                        }
                    })
        }
        return matches
    }

    /**
     * Returns the distinct linked unit indices found in one unit, in the order their rows are
     * read.
     */
    fun queryLinkedUnitIndices(unitIndex: Int, sourceLang: String, targetLang: String): ArrayList<Int> {
        val unitIndices = ArrayList<Int>()
        val seenIndices = ArrayList<Int>()

        getDatabase(context).use {
            select("expressions")
                    .whereSimple("targetLanguage == ? AND sourceLanguage == ? AND unitIndex == ? ",
                            targetLang, sourceLang, unitIndex.toString())
                    .parseList(object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            // The linked unit index is stored as text in grammarCode; rows without
                            // one are skipped.
                            val linkedIndex = (columns.getValue("grammarCode") as String?)?.toIntOrNull() ?: return 1
                            DebugLog.log(this, "FOLLOW - in DB, linked Unit index found: $linkedIndex")
                            // seenIndices mirrors unitIndices, so a linked index shared by several
                            // rows is added only once.
                            if (!seenIndices.contains(linkedIndex)) {
                                unitIndices.add(linkedIndex)
                                seenIndices.add(linkedIndex)
                            }
                            return 1
                        }
                    })
        }
        return unitIndices
    }
}
