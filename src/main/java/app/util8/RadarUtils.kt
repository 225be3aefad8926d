/*
 * Small helpers for repeating list elements, lenient number parsing with defaults, JSON text
 * through a shared Gson, and dashed keys.
 */
package app.util8

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object RadarUtils {
    /**
     * Each element is repeated num times in a row: [a, b] with num 2 gives [a, a, b, b]; zero or
     * negative gives an empty list.
     */
    fun <T> List<T>.repeatElements(num: Long): List<T> {
        val result = mutableListOf<T>()
        for (element in this) {
            var i = 0L
            while (i < num) {
                result.add(element)
                i++
            }
        }
        return result
    }

    fun String.safelyToInt(defaultValue: Int = 0): Int {
        return try {
            toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            defaultValue
        }
    }

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    fun toStringSafe(json: Any?): String {
        // Text passes through unquoted rather than as a JSON string; null becomes "".
        return when (json) {
            is CharSequence -> json.toString()
            null -> ""
            else -> gson.toJson(json) ?: ""
        }
    }

    fun String.safelyToFloat(defaultValue: Float = 0f): Float = try { toFloat() } catch (e: NumberFormatException) { defaultValue }

    fun buildKey(period: String, day: Int, mode: String): String {
        // Mode "m", period "w", day 3 gives "m-w-3".
        return "$mode-$period-$day"
    }
}
