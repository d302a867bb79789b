/*
 * Gson readers for asset JSON. Missing, null or wrongly typed entries fall back to an empty array
 * or the given default, while getObjectAt rejects out-of-range indices with
 * IllegalArgumentException.
 */
@file:JvmName("CharacterAssetKt")

package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun getObjectOrNull(json: JsonObject, key: String): JsonObject? = json.get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

fun getObjectAt(array: JsonArray, index: Int): JsonObject {
    require(index in 0 until array.size()) { "Invalid object index" }
    return array.get(index).asJsonObject
}

fun getArrayOrEmpty(json: JsonObject, key: String): JsonArray = json.get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: JsonArray()

fun getStringOrDefault(json: JsonObject, key: String, default: String): String =
    json.get(key)?.takeUnless(JsonElement::isJsonNull)?.asString ?: default

fun getIntOrDefault(json: JsonObject, key: String, default: Int): Int =
    json.get(key)?.takeUnless(JsonElement::isJsonNull)?.asInt ?: default

/**
 * A length mismatch, including an absent key, returns a copy of default, so the caller's array is
 * never handed back. A non-finite element fails the require.
 */
fun getFloatArrayOrDefault(json: JsonObject, key: String, default: FloatArray): FloatArray {
    val array = getArrayOrEmpty(json, key)
    if (array.size() != default.size) return default.copyOf()
    return FloatArray(array.size()) { index -> array[index].asFloat.also { require(it.isFinite()) } }
}
