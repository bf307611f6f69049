/*
 * Stores and queries per-user progress rows in the user_units table, keyed by source language,
 * target language, user ID and unitIndex, each with a viewsNb counter. Separate unitIndex ranges
 * hold different kinds of rows: the unit-list and per-language counts cover indices below 5000,
 * countAdvancedUnits covers 5000 to 6000, and the level bucket counts cover blocks at 10000 +
 * level * 100 and 20000 + level * 100, split into tens. Every query runs inside
 * getDatabase(context)?.inDatabase and closes its cursor in a finally block, and most filters take
 * the user from the settings account and the language from the current settings. Three results are
 * cached on the settings object: the unit list, the per-language counts and the units grouped by
 * level, which is built from the unit list. syncUserLangs compares remote unit counts with local
 * ones and, in one transaction, inserts the missing unit rows and any placeholder levels.
 */
package app.progress

import android.content.Context
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import app.model.Language
import app.model.UnitViewStats
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the context; all shared state lives in the settings object returned by getSettings
 * and in the database.
 */
class UserUnitRepository(private val context: Context) {

    // User units ---------------------------------------------------

    fun addUserUnit(sourceLang: String, targetLang: String, level: Int) {

        // The row is tied to the currently signed-in account, unlike addUserUnits, which takes the
        // user ID from each row.
        val userAccount = getSettings(context).userAccount

        DebugLog.log(this, "FOLLOW - before adding user unit source $sourceLang - target $targetLang - unitIndex: $level")

        // A new row always starts with one view, and nothing here checks for an existing row;
        // hasUserUnit can be called first to test for one.
        getDatabase(context)?.inDatabase { db ->
            db.insert(
                "user_units",
                "sourceLanguage" to sourceLang,
                "targetLanguage" to targetLang,
                "userID" to userAccount.userId,
                "unitIndex" to level,
                "viewsNb" to 1,
            )
        }
        DebugLog.log(this, "FOLLOW - after adding user unit source $sourceLang - target $targetLang")
    }

    /**
     * Inserts every row in one transaction so a large batch is committed in a single write, and
     * each row keeps its own userId and viewsNb.
     */
    fun addUserUnits(tblUserUnits: ArrayList<UnitViewStats>) {
        getDatabase(context)?.inDatabase { db ->
            db.beginTransaction()
            for (result in tblUserUnits) {
                db.insert(
                    "user_units",
                    "sourceLanguage" to result.sourceLanguage,
                    "targetLanguage" to result.targetLanguage,
                    "userID" to result.userId,
                    "unitIndex" to result.unitIndex,
                    "viewsNb" to result.viewsNb,
                )

            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }

    /**
     * Reports whether the signed-in user has a row for this exact source, target and unitIndex.
     */
    fun hasUserUnit(sourceLang: String, targetLang: String, level: Int): Boolean {

        var hasUserUnit = false

        val userAccount = getSettings(context).userAccount

        try {

            getDatabase(context)?.inDatabase { db ->

                val cursor = db.select("user_units")
                    .whereSimple(
                        "sourceLanguage == ? AND targetLanguage == ? AND unitIndex == ? AND userID == ? ",
                        sourceLang,
                        targetLang,
                        level.toString(),
                        userAccount.userId.toString()
                    )
                    .doExec()
                try {
                    // The parser runs only when the cursor holds a row, so the flag set inside it
                    // stays false when nothing matches.
                    cursor.parseOpt(object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {
                            hasUserUnit = true
                            return 1
                        }
                    })
                }
                finally {
                    try {
                        cursor.close()
                    }
                    catch (e: Exception) {
                        // errors on closing the cursor are ignored
                    }
                }
            }
        }
        catch (e: Exception) {
            // Any exception raised during the lookup is reported as false and does not propagate
            // to the caller.
            return false
        }

        return hasUserUnit
    }

    /**
     * Counts the user's rows in three ten-wide slices of the 20000 block for the given level, in
     * the current course, and returns them as [slice 1, slice 2, slice 3].
     */
    fun getUnitCountsInRanges(level: Int): ArrayList<Int> {

        var unitCountInRange1 = 0
        var unitCountInRange2 = 0
        var unitCountInRange3 = 0

        val language = getSettings(context).currentLanguage

        // For level 3 this gives 20300, so the query matches 20301 to 20399, and the slices are
        // 20310 to 20319, 20320 to 20329 and 20330 to 20339.
        val lowerBound = 20000 + level * 100

        val lowerBoundStartRange1 = lowerBound + 10

        DebugLog.log(this, "FOLLOW - lower bound end written units : $lowerBoundStartRange1")

        val lowerBoundStartRange2 = lowerBound + 20

        val lowerBoundStartRange3 = lowerBound + 30

        // Both bounds are exclusive in the query, so unitIndex 20300 and 20400 themselves are
        // never read for level 3.
        val upperBound = lowerBound + 100

        val userAccount = getSettings(context).userAccount

        // The course name stands in as the targetLanguage filter, matching how rows are keyed by
        // target language elsewhere in this class.
        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND unitIndex > ? AND unitIndex < ? AND userID == ? ",
                    language.sourceLanguage,
                    language.courseName,
                    lowerBound.toString(),
                    upperBound.toString(),
                    userAccount.userId.toString()
                )
                .doExec()
            try {
                cursor.parseList(
                    object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            // Cursor integers come back as Long, so the value is cast to Long
                            // before being narrowed to Int.
                            val unitIndex = (columns.getValue("unitIndex") as Long).toInt()

                            DebugLog.log(this, "FOLLOW - cur user unit index : $unitIndex")

                            // Each slice is half-open, so an index is counted in at most one
                            // slice; the early returns skip the later checks once a slice matches.
                            if (unitIndex >= lowerBoundStartRange1 && unitIndex < lowerBoundStartRange1 + 10) {
                                unitCountInRange1++
                                return 1
                            }

                            if (unitIndex >= lowerBoundStartRange2 && unitIndex < lowerBoundStartRange2 + 10) {
                                unitCountInRange2++
                                return 1
                            }

                            if (unitIndex >= lowerBoundStartRange3 && unitIndex < lowerBoundStartRange3 + 10) {
                                unitCountInRange3++
                                return 1

                            }

                            // Indices in the level block outside the three slices, such as 20301
                            // to 20309 or 20340 to 20399 for level 3, are read but counted
                            // nowhere.
                            return 1
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        // The counters are captured by the parser closure, so they hold the final totals once
        // parseList has walked every row.
        return arrayListOf(unitCountInRange1, unitCountInRange2, unitCountInRange3)
    }

    fun getUserUnits(targetLang: String): ArrayList<UnitViewStats> {

        return loadUserUnits(targetLang)
    }

    /**
     * Counts the user's rows strictly inside the 10000 block for a level, using the language
     * passed in rather than the current settings.
     */
    fun countUnitsInLevel(level: Int, oCurLangSystem: Language): Int {

        var unitCount = 0

        // For level 2 the bounds are 10200 and 10300, so only indices 10201 to 10299 are counted.
        val lowerBoundStart = 10000 + level * 100

        val upperBound = lowerBoundStart + 100

        val userAccount = getSettings(context).userAccount

        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units", "COUNT(*)")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND unitIndex > ? AND unitIndex < ? AND userID == ? ",
                    oCurLangSystem.sourceLanguage,
                    oCurLangSystem.courseName,
                    lowerBoundStart.toString(),
                    upperBound.toString(),
                    userAccount.userId.toString()
                )
                .doExec()
            try {

                // COUNT(*) without GROUP BY always returns one row, so parseOpt reads exactly one
                // row and the count is 0 when nothing matches.
                cursor.parseOpt(
                    object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {

                            if (columns.isNotEmpty()) {
                                unitCount = (columns[0] as Long).toInt()
                            }
                            return 1
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        return unitCount
    }

    /**
     * Counts the user's rows with unitIndex from 5000 to 6000, both ends included, for the given
     * language pair.
     */
    fun countAdvancedUnits(sourceLang: String, targetLang: String): Int {

        var unitCount = 0

        val userAccount = getSettings(context).userAccount

        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units", "COUNT(*)")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND userID == ? AND unitIndex >= 5000 AND unitIndex <= 6000",
                    sourceLang,
                    targetLang,
                    userAccount.userId.toString()
                )
                .doExec()
            try {

                cursor.parseOpt(
                    object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {

                            if (columns.isNotEmpty()) {
                                unitCount = (columns[0] as Long).toInt()
                            }
                            return unitCount
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        return unitCount
    }

    /**
     * Goes through the level cache, building it on the first call, so the result reflects the
     * cached unit list rather than a fresh query.
     */
    fun countUserUnitsAtLevel(level: Int): Int {

        val userUnitsAtLevel = getUserUnitsAtLevel(level)

        return userUnitsAtLevel.size
    }

    /**
     * Counts the user's rows in eight ten-wide slices of the 10000 block for the level, in the
     * current course, and returns them in slice order 1 to 8.
     */
    fun getUnitCountsInBuckets(level: Int): ArrayList<Int> {

        var unitCountInRange1 = 0
        var unitCountInRange2 = 0
        var unitCountInRange3 = 0
        var unitCountInRange4 = 0
        var unitCountInRange5 = 0
        var unitCountInRange6 = 0
        var unitCountInRange7 = 0
        var unitCountInRange8 = 0

        val language = getSettings(context).currentLanguage

        // For level 1 this is 10100, giving slices 10110 to 10119 up to 10180 to 10189; indices
        // 10101 to 10109 and 10190 to 10199 fall in no slice.
        val lowerBound = 10000 + level * 100

        val upperBound = lowerBound + 100

        val lowerBoundStartRange1 = lowerBound + 10

        val lowerBoundStartRange2 = lowerBound + 20

        val lowerBoundStartRange3 = lowerBound + 30

        val lowerBoundStartRange4 = lowerBound + 40

        val lowerBoundStartRange5 = lowerBound + 50

        DebugLog.log(this, "FOLLOW - lower bound end written units : $lowerBoundStartRange5")

        val lowerBoundStartRange6 = lowerBound + 60

        val lowerBoundStartRange7 = lowerBound + 70

        val lowerBoundStartRange8 = lowerBound + 80

        val userAccount = getSettings(context).userAccount

        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND unitIndex > ? AND unitIndex < ? AND userID == ? ",
                    language.sourceLanguage,
                    language.courseName,
                    lowerBound.toString(),
                    upperBound.toString(),
                    userAccount.userId.toString()
                )
                .doExec()
            try {
                cursor.parseList(
                    object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {

                            val unitIndex = (columns.getValue("unitIndex") as Long).toInt()

                            // Slices 5 to 8 are tested before 1 to 4, but since the slices do not
                            // overlap the order of tests does not change any count.
                            if (unitIndex >= lowerBoundStartRange5 && unitIndex < lowerBoundStartRange5 + 10) {

                                unitCountInRange5++

                            } else if (unitIndex >= lowerBoundStartRange6 && unitIndex < lowerBoundStartRange6 + 10) {

                                unitCountInRange6++

                            } else if (unitIndex >= lowerBoundStartRange7 && unitIndex < lowerBoundStartRange7 + 10) {

                                unitCountInRange7++

                            } else if (unitIndex >= lowerBoundStartRange8 && unitIndex < lowerBoundStartRange8 + 10) {

                                unitCountInRange8++

                            } else if (unitIndex >= lowerBoundStartRange1 && unitIndex < lowerBoundStartRange1 + 10) {

                                unitCountInRange1++

                            } else if (unitIndex >= lowerBoundStartRange2 && unitIndex < lowerBoundStartRange2 + 10) {

                                unitCountInRange2++

                            } else if (unitIndex >= lowerBoundStartRange3 && unitIndex < lowerBoundStartRange3 + 10) {

                                unitCountInRange3++

                            } else if (unitIndex >= lowerBoundStartRange4 && unitIndex < lowerBoundStartRange4 + 10) {

                                unitCountInRange4++
                            }

                            // The parser's return value is not used; only the captured counters
                            // matter.
                            return 1
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        // The list order is fixed by slice number, not by the order of the tests above, so callers
        // can index it directly from 0 to 7.
        return arrayListOf(
            unitCountInRange1, unitCountInRange2,
            unitCountInRange3, unitCountInRange4,
            unitCountInRange5, unitCountInRange6,
            unitCountInRange7, unitCountInRange8
        )
    }

    /**
     * Returns the highest unitIndex, since the list built by loadUserUnits is sorted by ascending
     * unitIndex, or 0 when the user has no units.
     */
    fun getLastUnitIndex(targetLang: String): Int {

        val userUnits = getUserUnits(targetLang)

        return if (userUnits.isNotEmpty()) {
            userUnits[userUnits.size - 1].unitIndex
        }
        else {
            0
        }
    }

    /**
     * Loads the user's rows below unitIndex 5000 for the current source language and the given
     * target, one entry per unit, and caches the list on the settings object.
     */
    fun loadUserUnits(targetLang: String): ArrayList<UnitViewStats> {

        val gl = getSettings(context)

        val userUnitsCache = gl.cachedUserUnits

        // Once a cached list is set it is returned as is; the query below runs only while the
        // cache is null.
        if (userUnitsCache != null) {
            return userUnitsCache
        }

        // Holds the keys already seen, so duplicate rows for the same unit are collapsed to the
        // first one read.
        val indexList = ArrayList<String>()

        val tblUserUnits = ArrayList<UnitViewStats>()

        val userAccount = getSettings(context).userAccount

        val language = getSettings(context).currentLanguage

        // The 5000 bound keeps the advanced range and the 10000 and 20000 level blocks out of the
        // list, and ordering by unitIndex lets getLastUnitIndex take the last entry.
        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND userID == ? AND unitIndex < ?",
                    language.sourceLanguage,
                    targetLang,
                    userAccount.userId.toString(),
                    "5000"
                )
                .orderBy("unitIndex", SqlOrderDirection.ASC)
                .doExec()
            try {
                cursor.parseList(
                    object : MapRowParser<Int> {
                        override fun parseRow(columns: Map<String, Any?>): Int {
                            val result = UnitViewStats.factory.fromColumns(columns)
                            // For source x, target y and unit 12 the key is x_y_12.
                            val indexStr = result.sourceLanguage + "_" + result.targetLanguage + "_" + result.unitIndex

                            if (!indexList.contains(indexStr)) {
                                tblUserUnits.add(result)
                                indexList.add(indexStr)
                            }
                            return 1
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }

        // The same list object is stored and returned, so a caller that changes it also changes
        // the cache seen by later calls and by cacheUnitsByLevel.
        gl.cachedUserUnits = tblUserUnits

        return tblUserUnits
    }

    /**
     * Counts the user's rows below 5000 for one target language and the current source language,
     * without touching any cache.
     */
    fun countUserUnitsForLang(targetLang: String): Int {

        var count = 0

        val userAccount = getSettings(context).userAccount

        val language = getSettings(context).currentLanguage

        DebugLog.log(this, "FOLLOW - get user units nb per target lang - user id : ${userAccount.userId}")

        // The target filter leaves at most one group, so the query yields one row or none; with
        // none the count stays 0.
        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units", "COUNT(*), targetLanguage")
                .whereSimple(
                    "sourceLanguage == ? AND targetLanguage == ? AND userID == ? AND unitIndex < 5000",
                    language.sourceLanguage,
                    targetLang,
                    userAccount.userId.toString()
                )
                .groupBy("targetLanguage")
                .doExec()
            try {
                cursor.parseList(
                    object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {
                            // Column 0 is COUNT(*), because the select lists the count before
                            // targetLanguage.
                            count = (columns[0] as Long).toInt()
                            return 1
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        return count
    }

    /**
     * Builds a map from target language to the user's row count below 5000 for the current source
     * language; syncUserLangs uses it as the local side of its comparison.
     */
    fun getUnitsNbPerLang(): HashMap<String, Int> {

        val unitCountsCache = getSettings(context).cachedUnitCountsPerLang

        // A cached map is returned without querying, so rows added after it was built are not
        // reflected until the cache is replaced.
        if (unitCountsCache != null) {
            return unitCountsCache
        }

        val tblUnitsCountsPerCourse = HashMap<String, Int>()

        var courseName: String
        var unitsNb = 0

        val userAccount = getSettings(context).userAccount

        val language = getSettings(context).currentLanguage

        DebugLog.log(this, "FOLLOW - get user units nb per target lang - user id : ${userAccount.userId}")

        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units", "COUNT(*), targetLanguage")
                .whereSimple(
                    "sourceLanguage == ? AND userID == ? AND unitIndex < 5000",
                    language.sourceLanguage,
                    userAccount.userId.toString()
                )
                .groupBy("targetLanguage")
                .doExec()
            try {
                cursor.parseList(
                    object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {

                            // Column 1 is targetLanguage and column 0 is the count, following the
                            // select list; each group fills one map entry.
                            courseName = columns[1] as String
                            unitsNb = (columns[0] as Long).toInt()
                            tblUnitsCountsPerCourse[courseName] = unitsNb

                            return unitsNb
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }

        // An empty map is cached too, so a user with no units still skips the query on later
        // calls.
        getSettings(context).cachedUnitCountsPerLang = tblUnitsCountsPerCourse

        return tblUnitsCountsPerCourse
    }

    /**
     * Returns the cached units for a level, building the level cache on the first call; a level
     * with no units yields a new empty list.
     */
    fun getUserUnitsAtLevel(level: Int) : ArrayList<UnitViewStats> {

        val gl = getSettings(context)

        if (gl.cachedUnitsByLevel == null) {

            DebugLog.log(this, "FOLLOW - gl user units per level is null")

            cacheUnitsByLevel()
        }

        val tblAllUserUnitsByLevel = gl.cachedUnitsByLevel

        // The non-null assertion relies on cacheUnitsByLevel having just stored a map when the
        // cache was null.
        return if (tblAllUserUnitsByLevel!!.containsKey(level)) {
            // This is the list held in the cache, not a copy.
            tblAllUserUnitsByLevel[level]!!
        }
        else {
            ArrayList()
        }
    }

    /**
     * Groups the cached unit list for the current course by level and stores the map on the
     * settings object.
     */
    private fun cacheUnitsByLevel() {

        val language = getSettings(context).currentLanguage
        val userUnits = getUserUnits(language.courseName)
        val levelUnitsMap = HashMap<Int, ArrayList<UnitViewStats>>()
        var curLevelTblUnits: ArrayList<UnitViewStats>
        // The per-level unit count comes from the course name, so every unit of this course is
        // grouped with the same width.
        val maxLevelBonus = LanguageHelper.getLevelBonus(LanguageHelper.getLevelFromCode(language.courseName))
        var level: Int

        for (unit in userUnits) {
            // With a width of 10, units 1 to 10 map to level 1 and unit 11 to level 2; subtracting
            // 1 first keeps the tenth unit in level 1.
            level = ((unit.unitIndex - 1) / maxLevelBonus) + 1
            // Each level's list is created the first time a unit for that level is seen and
            // appended to afterwards.
            if (levelUnitsMap[level] == null) {
                curLevelTblUnits = ArrayList()
                curLevelTblUnits.add(unit)
                levelUnitsMap[level] = curLevelTblUnits
            }
            else {
                levelUnitsMap[level]!!.add(unit)
            }
        }
        getSettings(context).cachedUnitsByLevel = levelUnitsMap
    }

    /**
     * Brings local rows up to the remote counts: each JSON entry gives source, target and unitsNb,
     * and missing units and placeholder levels are written for that pair.
     */
    fun syncUserLangs(tblUserLangs: JSONArray, userID: Int, forceSync: Boolean) {

        var targetLang: String
        var sourceLang: String
        var jsonLanguage: JSONObject
        var level: Int
        var levelsCount: Int
        var unitsNb: Int = 0
        var userUnitsNb: Int
        var statements: ArrayList<String>
        var statementsInteractions: ArrayList<ArrayList<Any>>
        var stringArray: String

        // With forceSync the local counts are treated as 0, so every remote unit from 1 upward is
        // inserted again.
        val localUnitsCounts = if (!forceSync) {
            getUnitsNbPerLang()
        }
        else {
            HashMap()
        }

        var parameters = ArrayList<Any>()

        getDatabase(context)?.inDatabase { db ->

            db.beginTransaction()
            // setTransactionSuccessful is reached only after every language is processed, so an
            // exception, including a missing JSON key, ends the transaction without committing any
            // of the inserts.
            try {

            for (index in 0 until tblUserLangs.length()) {

                jsonLanguage = tblUserLangs.getJSONObject(index)
                sourceLang = jsonLanguage.getString("source")
                targetLang = jsonLanguage.getString("target")

                // The number of units per level for this target, used below to turn unit counts
                // into level numbers.
                val maxLevelsBonus = LanguageHelper.getLevelBonus(LanguageHelper.getLevelFromCode(targetLang))

                // Local counts are keyed by target language only and were gathered for the current
                // source language in settings.
                unitsNb = if (!forceSync && localUnitsCounts.containsKey(targetLang)) {
                    localUnitsCounts[targetLang]!!
                }
                else {
                    0
                }

                userUnitsNb = jsonLanguage.getInt("unitsNb")

                DebugLog.log(db, "FOLLOW - number of distant units: $userUnitsNb - number of local units: $unitsNb")

                // Nothing is written when the remote count is equal to or below the local count.
                if (userUnitsNb > unitsNb) {

                    statements = ArrayList()
                    statementsInteractions = ArrayList()

                    stringArray = ""
                    parameters = ArrayList()

                    // Each row binds five parameters; a new statement is started once more than 700 are bound.
                    var paramsCount = 0
                    // New rows continue numbering after the local count; for 25 local and 30
                    // remote units, indices 26 to 30 are inserted with one view each.
                    for (unitIndex in (unitsNb + 1)..userUnitsNb) {
                        // The check runs before a row is added, so each full statement holds 141
                        // rows and 705 parameters; 300 new units give statements of 141, 141 and
                        // 18 rows.
                        if (paramsCount > 700) {

                            // Removes the trailing comma left by the last row's placeholder group.
                            stringArray = stringArray.dropLast(1)
                            statements.add("INSERT INTO user_units (sourceLanguage, targetLanguage, userID, unitIndex, viewsNb) VALUES $stringArray;")
                            statementsInteractions.add(parameters)

                            stringArray = ""
                            parameters = ArrayList()
                            paramsCount = 0
                        }
                        stringArray += "(?, ?, ?, ?, ?),"
                        parameters.add(sourceLang)
                        parameters.add(targetLang)
                        parameters.add(userID)
                        parameters.add(unitIndex)
                        parameters.add(1)
                        paramsCount += 5
                    }

                    // The last, possibly partial, batch is always closed here; the range is never
                    // empty, because the remote count exceeds the local one.
                    stringArray = stringArray.dropLast(1)

                    statements.add("INSERT INTO user_units (sourceLanguage, targetLanguage, userID, unitIndex, viewsNb) VALUES $stringArray;")

                    statementsInteractions.add(parameters)

                    // Each statement is run with the parameter list gathered for it, matched by
                    // position in the two lists.
                    for (k in 0 until statements.size) {
                        val statement = statements[k]
                        val parameters = statementsInteractions[k]
                        db.execSQL(statement, parameters.toTypedArray())
                    }

                    stringArray = ""
                    parameters = ArrayList()
                    
                    // In Kotlin, integer division rounds toward zero, so a local count of 0 gives
                    // (-1) / width = 0 and level 1; with width 10, 25 units give level 3.
                    level = (unitsNb - 1) / maxLevelsBonus + 1
                    // With width 10, a remote count of 300 gives level 30.
                    var distantLevel = (userUnitsNb - 1) / maxLevelsBonus + 1

                    DebugLog.log(db, "FOLLOW - number of distant levels: $distantLevel - number of done levels: $level")

                    // Compared below with the remote level to decide whether levels beyond this
                    // count need placeholder rows.
                    levelsCount = LanguageHelper.getTargetLanguageUnits(targetLang)

                    // Placeholder levels are written only when the remote level goes past the
                    // course's own levels and past the local level. Rows from the first inserted
                    // level upward are deleted first, then levels from max(level + 1, levelsCount + 1) to
                    // distantLevel are inserted with label and city "unknown".
                    if (distantLevel > levelsCount && distantLevel > level) {

                        // For example, with 20 course levels, local level 3 and remote level 30,
                        // insertion starts at 21; with local level 25 it starts at 26.
                        level = if (level > levelsCount) {
                            level + 1
                        }
                        else {
                            levelsCount + 1
                        }
                        // Every placeholder level binds five parameters, all in a single INSERT
                        // statement.
                        for (count in level..distantLevel) {
                            stringArray += "(?, ?, ?, ?, ?),"
                            parameters.add(sourceLang)
                            parameters.add(targetLang)
                            parameters.add(count)
                            parameters.add("unknown")
                            parameters.add("unknown")
                        }
                        stringArray = stringArray.dropLast(1)
                        // Deleting levelIndex above level - 1 clears any rows in the range about
                        // to be inserted, so the inserts do not duplicate them.
                        db.execSQL("DELETE FROM levels WHERE levelIndex > ? AND sourceLanguage = ? AND targetLanguage = ?", arrayOf(level - 1, sourceLang, targetLang))
                        db.execSQL("INSERT INTO levels (sourceLanguage, targetLanguage, levelIndex, label, city) VALUES $stringArray;", parameters.toTypedArray())
                    }
                }
            }

            db.setTransactionSuccessful()
            } finally {
                // Runs whether or not the loop threw, so the transaction is always closed.
                db.endTransaction()
            }
        }
    }

    /**
     * Returns the stored view count for a unit of the signed-in user in a target language, or -1
     * when no row matches.
     */
    private fun getViewsNb(targetLanguage: String, level: Int): Int {
        // The -1 default lets incrementViews compute 0 when no row exists.
        var unitViewsNb = -1

        val userAccount = getSettings(context).userAccount

        getDatabase(context)?.inDatabase { db ->

            val cursor = db.select("user_units", "viewsNb")
                .whereSimple(
                    "targetLanguage == ? AND unitIndex == ? AND userID == ?",
                    targetLanguage,
                    level.toString(),
                    userAccount.userId.toString()
                )
                .doExec()
            try {

                // Every matching row is read, so when several rows match, the value from the last
                // one is kept.
                cursor.parseList(
                    object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {
                            if (columns.isNotEmpty()) {
                                unitViewsNb = (columns[0] as Long).toInt()
                            }
                            return unitViewsNb
                        }
                    }
                )
            }
            finally {
                try {
                    cursor.close()
                }
                catch (e: Exception) {
                    // errors on closing the cursor are ignored
                }
            }
        }
        return unitViewsNb
    }

    /**
     * Sets the view count of a unit to its stored value plus one, matching rows by user, target
     * language and unitIndex.
     */
    fun incrementViews(sourceLang: String, targetLang: String, level: Int) {

        val userAccount = getSettings(context).userAccount
        var rowsUpdated = 0

        // The count is read first and written back as a separate step, so the new value is based
        // on the count at the time of the read.
        val viewsNb = getViewsNb(targetLang, level) + 1

        // When no row matches, the read gives -1 and the computed 0 is written to no rows, so no
        // row is created.
        getDatabase(context)?.inDatabase { db ->

            rowsUpdated = db.update(
                "user_units",
                "viewsNb" to viewsNb,
            )
                .whereSimple(
                    "userID = ? AND targetLanguage = ? AND unitIndex = ?",
                    userAccount.userId.toString(),
                    targetLang,
                    level.toString()
                )
                .exec()
        }

    }
}
