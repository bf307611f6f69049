/*
 * Keeps the app's content SQLite database at a target content version and bulk-loads JSON content
 * into it. updateIfNeeded reads the version string stored in the languages table. It then either
 * hands off to DatabaseCreator's resetDatabase or replays bundled raw-resource migrations in the
 * order set by supportedVersions. Each migration, like importContent, runs through one
 * transaction. That transaction deletes the rows of the affected level and inserts the JSON rows
 * in multi-row statements. The TableSchema companion holds the per-key lookups that turn a JSON
 * key into a table, a column list and a delete statement, and all of them must stay aligned with
 * one another.
 */
package app.progress

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.progress.UserDatabaseManager as DatabaseCreator
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONObject
import java.io.BufferedReader
import android.content.res.Resources
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class ContentDatabaseUpdater(private val context: Context) {

    /**
     * Compared by exact string equality with the stored version, so it must equal the last entry
     * of supportedVersions or upgrades never settle on it.
     */
    private val targetVersion      = "v7.0"
    private val targetMajorVersion = 5          // first major-version number managed by this updater

    companion object TableSchema {
        /**
         * Maps a JSON top-level key to its SQL table name, and returns an empty string for unknown
         * keys.
         */
        fun getTableName(jsonKey: String): String = when (jsonKey) {
            "levels"           -> "levels"
            "vocabulary"       -> "vocabulary"
            "pronunciation"    -> "pronunciation"
            "expressions"      -> "expressions"
            "articlesCity"     -> "articles_city"
            "articlesAnecdote" -> "articles_anecdote"
            "grammar"          -> "grammar"
            "languages"        -> "languages"
            else               -> ""
        }

        /**
         * Must equal the size of getColumnNames and the number of columns in getColumnListSql for
         * the same key and level, because insertRows uses it to size the placeholders and to index
         * both lists.
         */
        fun getColumnCount(keyName: String, languageLevel: String): Int = when (keyName) {
            "levels"           -> 5
            "vocabulary"       -> 5
            "pronunciation"    -> 5
            "expressions"      -> if (languageLevel == "intermediate" || languageLevel == "all") 14 else 12
            "articlesAnecdote" -> 8
            "grammar"          -> 6
            "articlesCity"     -> 20
            "languages"        -> 3
            else               -> 0
        }

        /**
         * JSON field names read from each row object. They pair by position with getColumnListSql,
         * so the i-th field fills the i-th SQL column even where names differ, for example
         * feat1Title fills feat1Label.
         */
        fun getColumnNames(subObjectKey: String, languageLevel: String): ArrayList<String> = when (subObjectKey) {
            "levels"           -> arrayListOf("sourceLanguage","targetLanguage","levelIndex","label","city")
            "vocabulary"       -> arrayListOf("sourceLanguage","targetLanguage","unlockedAtUnitIndex","targetWords","sourceWord")
            "pronunciation"    -> arrayListOf("sourceLanguage","targetLanguage","unlockedAtUnitIndex","title","code")
            "expressions"      -> if (languageLevel == "intermediate" || languageLevel == "all")
                // Fourteen fields for intermediate or all, matching the 14 returned by
                // getColumnCount.
                arrayListOf("sourceLanguage","targetLanguage","unitIndex","expressionIndex","groupID","targetExpressions","sourceExpression","pieces","piecesInputRequired","remark","testIndex","audioFileName","linkedUnitIndex","linkedLevelIndex")
            else
                arrayListOf("sourceLanguage","targetLanguage","unitIndex","expressionIndex","groupID","targetExpressions","sourceExpression","pieces","piecesInputRequired","remark","testIndex","audioFileName")
            "articlesAnecdote" -> arrayListOf("sourceLanguage","targetLanguage","levelIndex","positionInLevel","city","country","title","body")
            "grammar"          -> arrayListOf("sourceLanguage","targetLanguage","unlockedAtUnitIndex","title","code","content")
            "articlesCity"     -> arrayListOf("sourceLanguage","targetLanguage","levelIndex","city","country","temperatures","bestPeriod","timeZone","feat1Title","feat2Title","feat3Title","feat1Body","feat2Body","feat3Body","place1Title","place2Title","place1Body","place2Body","anecdoteTitle","anecdoteBody")
            "languages"        -> arrayListOf("sourceLanguage","name","label")
            else               -> ArrayList()
        }

        /**
         * Parenthesised SQL column list placed between the table name and VALUES in each generated
         * INSERT.
         */
        fun getColumnListSql(keyName: String, languageLevel: String): String = when (keyName) {
            "levels" -> "(sourceLanguage, targetLanguage, levelIndex, label, city)"
            "vocabulary" -> "(sourceLanguage, targetLanguage, unlockedAtUnitIndex, targetWords, sourceWord)"
            "pronunciation" -> "(sourceLanguage, targetLanguage, unlockedAtUnitIndex, title, code)"
            "expressions" -> when (languageLevel) {
                    "intermediate", "all" -> {
                        "(sourceLanguage, targetLanguage, unitIndex, expressionIndex, groupID, targetExpressions, sourceExpression, pieces, piecesInputRequired, remark, testIndex, audioFileName, grammarCode, pronunciationCode)"
                    }
                    else -> {
                        "(sourceLanguage, targetLanguage, unitIndex, expressionIndex, groupID, targetExpressions, sourceExpression, pieces, piecesInputRequired, remark, testIndex, audioFileName)"
                    }
                }
            "articlesAnecdote" -> "(sourceLanguage, targetLanguage, level, positionInLevel, city, country, title, body)"
            "grammar" -> "(sourceLanguage, targetLanguage, unlockedAtUnitIndex, title, code, content)"
            "articlesCity" -> "(sourceLanguage, targetLanguage, level, city, country, temperatures, bestPeriod, timeZone, feat1Label, feat2Label, feat3Label, feat1Text, feat2Text, feat3Text, place1Label, place2Label, place1Text, place2Text, anecdoteLabel, anecdoteText)"
            "languages" -> "(sourceLanguage, name, label)"
            else -> ""
        }

        /**
         * Keyed by SQL table name, not JSON key. The placeholders are bound by insertRows in the
         * order written here.
         */
        fun getDeleteStatement(tableName: String): String = when (tableName) {
            "levels" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND targetLanguage = ? AND levelIndex = ?;"
            "vocabulary", "pronunciation" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND targetLanguage = ? AND unlockedAtUnitIndex >= ? AND unlockedAtUnitIndex <= ?;"
            "expressions" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND targetLanguage = ? AND unitIndex >= ? AND unitIndex <= ?;"
            "grammar" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND targetLanguage = ? AND unlockedAtUnitIndex >= ? AND unlockedAtUnitIndex <= ?;"
            "articles_anecdote", "articles_city" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND targetLanguage = ? AND level = ?;"
            "languages" -> "DELETE FROM $tableName WHERE sourceLanguage = ? AND name = ?;"
            else -> ""
        }

        /**
         * Must stay in ascending order, since upgradeThroughVersions applies every entry after the
         * current one in list order.
         */
        fun supportedVersions(): ArrayList<String> =
            arrayListOf("v5.0", "v6.0", "v7.0")
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private fun getCurrentVersion(): String {
        // Stays empty when no version row exists, which updateIfNeeded treats as a database to
        // reset.
        var version : String = ""
        getDatabase(context).use {

            // The version lives in the languages table as the row whose sourceLanguage is
            // "version", with the version string in its name column.
            select("languages", "name")
                .whereSimple("sourceLanguage == ?", "version").exec {
                    // The parser is used only for its side effect of capturing the first column.
                    // parseOpt yields null and leaves version unchanged when no row matches.
                    parseOpt(object : RowParser<Int> {
                        override fun parseRow(columns: Array<Any?>): Int {
                            version = columns[0] as String
                            return 1
                        }
                    })
                }
        }

        return version.trim()
    }

    /**
     * "v7.0" becomes "7.0" after dropping the first character, then "7", giving 7. A string
     * without a leading character and a numeric part throws NumberFormatException.
     */
    private fun getMajorVersion(version: String): Int {
        val majorVersion = version.substring(1).split(".")[0].toInt()
        return majorVersion
    }

    private fun getMinorVersion(version: String): Int {
        return version.substring(1).split(".")[1].toInt()
    }

    /**
     * "v6.0" gives "db_migration_v6s0", because dots are not allowed in Android resource names.
     */
    private fun getMigrationResourceName(version: String): String {
        val major = getMajorVersion(version)
        val minor = getMinorVersion(version)
        return "db_migration_v${major}s${minor}"
    }

    private fun isCurrentVersion(curDbVersion: String): Boolean {
        DebugLog.log(this, "FOLLOW - current db version : " + curDbVersion + " | db version to have : " + targetVersion)
        return curDbVersion == targetVersion
    }


    /**
     * Runs [insertRows] for [content] inside a single database transaction.
     * For the "enter_new_level" purpose the "levels" key is skipped.
     */
    private fun runContentTransaction(content: JSONObject, purpose: String, languageLevel: String) {
        // Closing the database with use happens after endTransaction has either committed or
        // rolled back.
        getDatabase(context).use {

            beginTransaction()
            // If insertRows throws, setTransactionSuccessful is skipped, so endTransaction rolls
            // back every delete and insert done so far.
            try {

            // Only the enter_new_level purpose puts "levels" in the skip list, so that key's rows
            // are neither deleted nor re-inserted.
            val keysToJustInsert = arrayOf(
                if (purpose == "enter_new_level") "levels" else ""
            )
            // isLevelInsert is always true here, so every import needs a non-empty "levels" array
            // in content, even when that key is skipped.
            insertRows(this, content, keysToJustInsert, true, languageLevel)

            setTransactionSuccessful()

            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Iterates every top-level key in [content] and bulk-inserts
     * its array values, starting a new statement once more than 700
     * placeholders have been collected.
     *
     * When [isLevelInsert] is set, existing rows matching the first
     * "levels" entry are deleted before inserting.
     *
     * [skipKeys] lists subObjectKey names to skip.
     */
    private fun insertRows(
        database: SQLiteDatabase
        , content: JSONObject
        , skipKeys: Array<String>
        , isLevelInsert: Boolean
        , languageLevel: String
    ) {
        val keysIt = content.keys()
        while (keysIt.hasNext()) {
            val subObjectKey = keysIt.next()
            DebugLog.log(this, "FOLLOW - before parsing db content for key: " + subObjectKey)
            if (skipKeys.contains(subObjectKey)) continue

            // Throws JSONException when the value is not an array, which aborts the whole
            // transaction.
            val dbArray = content.getJSONArray(subObjectKey)
            val nbOfRowsToInsert = dbArray.length()
            DebugLog.log(this, "FOLLOW - number of rows to insert : " + nbOfRowsToInsert)
            if (nbOfRowsToInsert == 0) continue

            val tableName          = TableSchema.getTableName(subObjectKey)
            val nbOfColumnsToInsert       = TableSchema.getColumnCount(subObjectKey, languageLevel)
            val columnNames        = TableSchema.getColumnNames(subObjectKey, languageLevel)
            val columnsString      = TableSchema.getColumnListSql(subObjectKey, languageLevel)

            val statements   = ArrayList<String>()
            val allArgs      = ArrayList<ArrayList<Any?>>()

            var statementEnd = ""   // "(?,?,?,?)," repeated
            var args         = ArrayList<Any?>()
            var varCount     = 0
            // Keeps the bound parameters per statement at no more than 700 plus one row's columns,
            // which is at most 720, within SQLite's host-parameter limit.
            val maxVarCount     = 700

            for (r in 0 until nbOfRowsToInsert) {
                // A flush happens before adding a row once the count exceeds 700. With 5 columns,
                // 140 rows reach exactly 700 and do not flush, so the first statement holds 141
                // rows and 705 parameters. With 14 columns it holds 51 rows and 714 parameters.
                if (varCount > maxVarCount) {
                    statements.add("INSERT INTO $tableName $columnsString VALUES ${statementEnd.dropLast(1)};")
                    allArgs.add(args)
                    statementEnd = ""
                    args         = ArrayList()
                    varCount     = 0
                }

                val dbRow = dbArray.getJSONObject(r)
                // The new row's "(?,...)," group is appended to the groups already collected for
                // the current statement.
                var rowPlaceholders = statementEnd + "("
                for (col in 0 until nbOfColumnsToInsert) {
                    rowPlaceholders += "?,"
                    varCount++
                }
                // Replaces the trailing comma inside the group with ")," so groups stay
                // comma-separated, and the last comma is dropped when the statement is built.
                rowPlaceholders = rowPlaceholders.dropLast(1) + "),"
                statementEnd = rowPlaceholders

                for (i in 0 until nbOfColumnsToInsert) {
                    // JSONObject.get throws when a row lacks the field. Values are bound in column
                    // order, matching the placeholders.
                    args.add(dbRow.get(columnNames[i]))
                }
            }

            // Always has at least one row group, because empty arrays were skipped earlier.
            statements.add("INSERT INTO $tableName $columnsString VALUES ${statementEnd.dropLast(1)};")
            allArgs.add(args)

            if( isLevelInsert ) {
                // The level being replaced comes from the first "levels" entry and applies to
                // every table in this import.
                val levelsJsonArray = content.getJSONArray("levels").get(0) as JSONObject
                val sourceLanguage = levelsJsonArray.getString("sourceLanguage")
                val targetLanguage = levelsJsonArray.getString("targetLanguage")
                val levelIndex = levelsJsonArray.getInt("levelIndex")
                // Each level spans unitsCount units, so units are deleted by range rather than by
                // level.
                val unitsCount = LanguageHelper.getLevelBonus(languageLevel)
                val deleteStatement = TableSchema.getDeleteStatement( tableName )
                when(tableName){
                    "levels", "articles_anecdote", "articles_city" -> database.execSQL(deleteStatement, arrayOf(sourceLanguage, targetLanguage, levelIndex))
                    "vocabulary", "pronunciation", "expressions", "grammar" ->
                    {
                        // For example, levelIndex 3 with unitsCount 10 gives units 21 through 30.
                        val firstUnitIndex = ( (levelIndex-1) * unitsCount ) + 1
                        val lastUnitIndex = firstUnitIndex + unitsCount - 1
                        database.execSQL(deleteStatement, arrayOf(sourceLanguage, targetLanguage, firstUnitIndex, lastUnitIndex))
                    }
                    "languages" -> database.execSQL(deleteStatement, arrayOf(sourceLanguage, targetLanguage))
                }
            }

            // Deletes run before the inserts, so re-importing a level replaces its rows instead of
            // adding to them.
            val nbStatements = statements.size
            DebugLog.log(this, "FOLLOW - statements nb: " + nbStatements.toString() + " - nbOfColumnsToInsert: " + nbOfColumnsToInsert.toString() +
                    " - nbOfRowsToInsert: " + nbOfRowsToInsert.toString())
            for (stIdx in 0 until nbStatements) {
                // Argument lists line up with statements by index, because both were appended
                // together at each flush and at the end.
                database.execSQL(statements[stIdx], allArgs[stIdx].toTypedArray())
            }
        }
    }

    private fun recordVersion(newVersion: String) {
        getDatabase(context).use {
            // Runs outside the content transaction, so it is reached only after that transaction
            // has committed without throwing.
            update("languages", "name" to newVersion)
                .whereSimple("sourceLanguage == ?", "version")
                .exec()
        }
    }

    /**
     * Starting from "v5.0", the loop skips v5.0, then applies v6.0 and v7.0. A current version
     * absent from the list never sets foundCurrentVer, so nothing is applied.
     */
    private fun upgradeThroughVersions(curDbVersion: String) {
        val supportedVersion = TableSchema.supportedVersions()
        var foundCurrentVer = false
        for (version in supportedVersion) {
            DebugLog.log(this, "FOLLOW - version string: " + version)
            if (version == curDbVersion) {
                foundCurrentVer = true
                continue
            } else if (!foundCurrentVer) continue
            upgradeToVersion(version)
            // Re-reads the stored version. If the step did not record it, for example because its
            // migration file failed to load, later steps are not stacked on top of it.
            if (getCurrentVersion() != version) break
        }
    }

    /** Reads the migration file, runs it as a content transaction, then records the new version. */
    private fun upgradeToVersion(newVersion: String) {
        DebugLog.log(this, "FOLLOW - upgrading db to newer version " + newVersion)
        var migrationFileContent = readMigrationFile(newVersion)
        // readMigrationFile signals failure with a string beginning "error", so no version is
        // recorded and the loop in upgradeThroughVersions stops.
        if (migrationFileContent.startsWith("error")) return
        // Migrations import with level "all", so expressions use the 14-column layout.
        importAllContent(JSONObject(migrationFileContent))
        recordVersion(newVersion)
    }

    private fun readMigrationFile(version: String): String {
        DebugLog.log(this, "FOLLOW - get migration file from package")
        // LanguageHelper resolves the raw resource id from the name built from the version.
        val resId  = LanguageHelper.getRawResourceId(context, getMigrationResourceName(version))
        var stream : InputStream? = null
        val content = try {
            stream = context.resources.openRawResource(resId)
            val reader = BufferedReader(InputStreamReader(stream))
            val sb = StringBuilder()
            var line = reader.readLine()
            while (line != null) {
                // Lines are joined without separators. JSON parsing is unaffected unless a line
                // break falls inside a string value.
                sb.append(line)
                line = reader.readLine()
            }
            sb.toString()
        } catch (e: Resources.NotFoundException) { DebugLog.log(this, "FOLLOW - Migration file not found: $e"); return "error file not found"
        } catch (e: IOException) {          DebugLog.log(this, "FOLLOW - Can't read migration file: $e"); return "error can not read file"
        } finally {
            // A failure on close returns "error other" from the finally block, in place of the
            // content read.
            try { stream?.close() } catch (e: IOException) { DebugLog.log(this, "FOLLOW - Other migration file error: $e"); return "error other" }
        }
        // An empty file is reported with an error string, like the other failures.
        return if (content.isNotEmpty()) content
        else               {DebugLog.log(this, "FOLLOW - error migration file content is empty"); "error file content is empty"}
    }

    // ── public API ────────────────────────────────────────────────────────────

    fun updateIfNeeded() {
        // Three outcomes follow: no stored version, an older version, or exactly targetVersion.
        val curDbVersion = getCurrentVersion()
        if (curDbVersion.isEmpty()) {
            DebugLog.log(this, "FOLLOW - Current database is not up to date - updating ...")
            DatabaseCreator(context).resetDatabase()
        } else if (!isCurrentVersion(curDbVersion)) {
            val curDbMajorVersion = getMajorVersion(curDbVersion)
            DebugLog.log(this, "FOLLOW - Current database is not up to date - updating ... - curDbMajorVersion: " + curDbMajorVersion)
            // Databases from before major version 5 have no migrations in supportedVersions, so
            // they are reset instead.
            if (curDbMajorVersion < targetMajorVersion) {
                DatabaseCreator(context).resetDatabase()
            } else  upgradeThroughVersions(curDbVersion)
        } else  DebugLog.log(this, "FOLLOW - Current database is up to date")
    }

    /**
     * downloadPurpose "enter_new_level" leaves the "levels" rows untouched. languageLevel selects
     * the expressions column layout and the units per level.
     */
    fun importContent(contentJSONObject: JSONObject, downloadPurpose: String, languageLevel: String) {
        runContentTransaction(contentJSONObject, downloadPurpose, languageLevel)
    }

    fun importAllContent(contentJSONObject: JSONObject) {
        // An empty purpose skips no key, and "all" selects the widest expressions layout.
        runContentTransaction(contentJSONObject, "", "all")
    }
}
