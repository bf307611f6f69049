// Stand-in for Anko SQLite (org.jetbrains.anko.db). No registry serves Anko, so this is a small working
// replacement over android.database.sqlite, holding only the members the app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the database on the first nested [use] and closes it when the last one ends. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private var openCount = 0
    private var db: SQLiteDatabase? = null

    // A member, so that it wins over kotlin.io.use on a Closeable helper.
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (openCount++ == 0) db = writableDatabase
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openCount == 0) db?.close()
    }
}

enum class SqlOrderDirection { ASC, DESC }

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Values are Long (INTEGER), Double (REAL), String (TEXT), ByteArray (BLOB) or null. */
interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName, arrayOf())

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values.toContentValues())

class SelectQueryBuilder(
    private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>
) {
    private var selection: String? = null
    private var args: Array<out String> = arrayOf()
    private val orderBy = ArrayList<String>()
    private var groupBy: String? = null
    private var limit: String? = null

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        this.args = args
        return this
    }

    /** "{name}" placeholders become bound parameters, in the order they appear. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val values = args.toMap()
        val bound = ArrayList<String>()
        // Each {name} becomes ? with the value's toString() bound as text, where Anko writes the
        // value itself into the SQL; a name with no value throws NoSuchElementException.
        selection = Regex("\\{(\\w+)\\}").replace(select) {
            bound.add(values.getValue(it.groupValues[1]).toString())
            "?"
        }
        this.args = bound.toTypedArray()
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add("$value $direction")
        return this
    }

    fun groupBy(value: String): SelectQueryBuilder {
        groupBy = value
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun doExec(): Cursor {
        val sql = StringBuilder("SELECT ")
            .append(if (columns.isEmpty()) "*" else columns.joinToString(", "))
            .append(" FROM ").append(tableName)
        selection?.let { sql.append(" WHERE ").append(it) }
        groupBy?.let { sql.append(" GROUP BY ").append(it) }
        if (orderBy.isNotEmpty()) sql.append(" ORDER BY ").append(orderBy.joinToString(", "))
        limit?.let { sql.append(" LIMIT ").append(it) }
        return db.rawQuery(sql.toString(), args)
    }

    fun <T> exec(f: Cursor.() -> T): T = doExec().use { it.f() }

    fun <T : Any> parseSingle(parser: RowParser<T>): T = doExec().parseSingle(parser)
    fun <T : Any> parseSingle(parser: MapRowParser<T>): T = doExec().parseSingle(parser)
    fun <T : Any> parseOpt(parser: RowParser<T>): T? = doExec().parseOpt(parser)
    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? = doExec().parseOpt(parser)
    fun <T : Any> parseList(parser: RowParser<T>): List<T> = doExec().parseList(parser)
    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> = doExec().parseList(parser)
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase, private val tableName: String, private val values: ContentValues
) {
    private var selection: String? = null
    private var args: Array<out String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        this.args = args
        return this
    }

    /** The number of rows changed. */
    fun exec(): Int = db.update(tableName, values, selection, args)
}

// The parsers read every row, then close the cursor.

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T = single(readRows { parser.parseRow(rowArray()) })
fun <T : Any> Cursor.parseSingle(parser: MapRowParser<T>): T = single(readRows { parser.parseRow(rowMap()) })
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? = optional(readRows { parser.parseRow(rowArray()) })
fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? = optional(readRows { parser.parseRow(rowMap()) })
fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = readRows { parser.parseRow(rowArray()) }
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = readRows { parser.parseRow(rowMap()) }

/**
 * No row or several rows throw IllegalStateException after every row is parsed, where Anko checks
 * the cursor's count first and throws SQLiteException.
 */
private fun <T> single(rows: List<T>): T =
    rows.singleOrNull() ?: throw IllegalStateException("parseSingle expects exactly one row, got ${rows.size}")

/**
 * Several rows throw IllegalStateException here, where Anko throws SQLiteException.
 */
private fun <T> optional(rows: List<T>): T? =
    if (rows.size > 1) throw IllegalStateException("parseOpt expects at most one row, got ${rows.size}") else rows.firstOrNull()

private fun <T> Cursor.readRows(parseRow: Cursor.() -> T): List<T> = use {
    val rows = ArrayList<T>(count)
    while (moveToNext()) rows.add(parseRow())
    rows
}

private fun Cursor.value(i: Int): Any? = when (getType(i)) {
    Cursor.FIELD_TYPE_INTEGER -> getLong(i)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
    Cursor.FIELD_TYPE_STRING -> getString(i)
    Cursor.FIELD_TYPE_BLOB -> getBlob(i)
    else -> null
}

private fun Cursor.rowArray(): Array<Any?> = Array(columnCount) { value(it) }

private fun Cursor.rowMap(): Map<String, Any?> = (0 until columnCount).associate { getColumnName(it) to value(it) }

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        // Byte and Short values throw IllegalArgumentException here, though Anko stores them.
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Float -> values.put(key, value)
            is Double -> values.put(key, value)
            is String -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type for $key: ${value.javaClass.name}")
        }
    }
    return values
}
