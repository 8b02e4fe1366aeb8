package com.qualevio.android.data

import org.json.JSONObject

// Plain forms of the JSONObject extensions in Json.kt, with the same behaviour. They live in their
// own file because a plain overload beside its extension has the same JVM signature.

fun text(o: JSONObject, key: String, fallback: String = ""): String = o.text(key, fallback)
fun number(o: JSONObject, key: String, fallback: Int = 0): Int = o.number(key, fallback)
fun flag(o: JSONObject, key: String, fallback: Boolean = false): Boolean = o.flag(key, fallback)
fun objectAt(o: JSONObject, key: String): JSONObject = o.objectAt(key)
fun rows(o: JSONObject, key: String): List<JSONObject> = o.rows(key)
fun strings(o: JSONObject, key: String): List<String> = o.strings(key)
fun meaning(o: JSONObject): String = o.meaning()
fun listeningMeaning(o: JSONObject): String = o.listeningMeaning()
fun examplePairs(o: JSONObject): List<Pair<String, String>> = o.examplePairs()
