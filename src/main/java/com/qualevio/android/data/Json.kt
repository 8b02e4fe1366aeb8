package com.qualevio.android.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // A null value becomes JSONObject.NULL because putting null would remove the key.
    pairs.forEach { (key, value) -> result.put(key, value ?: JSONObject.NULL) }
    return result
}

/**
 * The isNull check stops a JSON null from coming back as the string "null".
 */
fun JSONObject.text(key: String, fallback: String = ""): String = if (isNull(key)) fallback else optString(key, fallback)
fun JSONObject.number(key: String, fallback: Int = 0): Int = optInt(key, fallback)
/**
 * Only "1", "true", "0" and "false" are read from strings, ignoring case; anything else uses the
 * fallback.
 */
fun JSONObject.flag(key: String, fallback: Boolean = false): Boolean = when (val value = opt(key)) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.lowercase()) { "1", "true" -> true; "0", "false" -> false; else -> fallback }
    else -> fallback
}
fun JSONObject.objectAt(key: String): JSONObject = optJSONObject(key) ?: JSONObject()
/**
 * Entries that are not objects are skipped, so positions can shift.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.let { array ->
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
} ?: emptyList()
fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()
fun List<String>.jsonArray(): JSONArray = JSONArray(this)
fun encoded(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
fun JSONObject.meaning(): String = text("meaning").ifBlank { text("meaning_zh") }
fun JSONObject.listeningMeaning(): String {
    // details_json may be an object or JSON text; unparsable text means no details.
    val details = when (val value = opt("details_json")) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrNull()
        else -> null
    }
    val format = details?.optJSONObject("meaning_format_normalization")?.optString("format").orEmpty()
    val sourceLines = details?.optJSONArray("meaning_zh")?.let { array ->
        (0 until array.length()).map { array.optString(it) }
    }
    return ListeningText.meaning(meaning(), text("pos"), format, sourceLines)
}

fun JSONObject.examplePairs(): List<Pair<String, String>> {
    // If details_json is missing or unparsable, an empty object is used.
    val details = optJSONObject("details") ?: runCatching { JSONObject(text("details_json")) }.getOrDefault(JSONObject())
    val english = details.strings("example_en")
    val chinese = details.strings("example_zh_cn")
    // English sentences with no matching Chinese sentence get an empty string.
    if (english.isNotEmpty()) return english.mapIndexed { index, sentence -> sentence to chinese.getOrElse(index) { "" } }
    // Blocks are separated by blank lines; the first line is English and the remaining lines are
    // the translation.
    return text("example_text").split(Regex("\\n\\s*\\n")).filter(String::isNotBlank).map { item ->
        val lines = item.lines(); lines.first() to lines.drop(1).joinToString("\n")
    }
}
