/*
 * Builds a timestamped message prefixed with the caller's class name and passes it to printLog,
 * which writes nothing and returns null. The other top-level functions and DebugLog all route to
 * Any.log.
 */
package app.progress

import java.text.SimpleDateFormat
import java.util.Date

private fun Any.defaultTag(): String {
    return "APP_DEBUG"
}

fun Any.log(msg: String) {
    // The "hh" pattern is a 12-hour clock with no AM/PM marker, so a line reads "03:07:09 ->
    // UserRepository : msg".
    val sdf = SimpleDateFormat("hh:mm:ss")
    val currentDate = sdf.format(Date())
    val stringMessage = "$currentDate -> " + this.javaClass.simpleName + " : " + msg
    printLog(defaultTag(), stringMessage)
}

// Output is switched off: nothing is written and null is returned
fun printLog(tag: String, msg: String): Int? {
    return null
}

object DebugLog {
    fun log(caller: Any, msg: String) = caller.log(msg)
}

@JvmName("logFor") fun log(caller: Any, msg: String) = caller.log(msg)

fun Any.logDebug(msg: String) = log(msg)
