/*
 * Exposes stored version strings. It copies them from the parameters table into settings the first
 * time they are needed and reads them from settings after that.
 */
package app.progress

import android.content.Context
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class ParameterStore(private val context: Context) {

    private fun loadParameters() {
        context.getDatabase().use {
            select("parameters").exec {
                parseList(object : MapRowParser<Int> {
                    override fun parseRow(columns: Map<String, Any?>): Int {
                        val name = columns.getValue("name") as String
                        val value = columns.getValue("value") as String

                        // Only these three names are copied and other rows are ignored. If a name
                        // appears twice, the later row wins.
                        when (name) {
                            "db_version" -> getSettings(context).dbVersion = value
                            "assets_version" -> getSettings(context).assetsVersion = value
                            "content_version" -> getSettings(context).contentVersion = value
                        }
                        return 1
                    }
                })
            }
        }
    }

    // Parameters are read from the database only while the cached value is empty
    fun getStoredVersion(): String {
        // One load fills all three values. If the table holds no db_version row, the value stays
        // empty and every call queries the database again.
        if (getSettings(context).dbVersion.isEmpty()) loadParameters()
        return getSettings(context).dbVersion
    }

    fun getStoredAssetsVersion(): String {
        if (getSettings(context).assetsVersion.isEmpty()) loadParameters()
        return getSettings(context).assetsVersion
    }
}
