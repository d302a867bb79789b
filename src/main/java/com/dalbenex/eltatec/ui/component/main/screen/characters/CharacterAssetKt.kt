@file:JvmName("CharacterAssetKt")

package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A missing key or a non-object value yields null instead of throwing.
 */
fun JsonObject.getObjectOrNull(key: String): JsonObject? = get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

fun JsonArray.getObjectAt(index: Int): JsonObject {
    // A bad index fails with a clear message. A non-object element still throws from asJsonObject.
    require(index in 0 until size()) { "Invalid object index" }
    return get(index).asJsonObject
}

fun JsonObject.getArrayOrEmpty(key: String): JsonArray = get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: JsonArray()

/**
 * A JSON null is treated the same as a missing key.
 */
fun JsonObject.getStringOrDefault(key: String, default: String): String =
    get(key)?.takeUnless(JsonElement::isJsonNull)?.asString ?: default

fun JsonObject.getIntOrDefault(key: String, default: Int): Int =
    get(key)?.takeUnless(JsonElement::isJsonNull)?.asInt ?: default

fun JsonObject.getFloatArrayOrDefault(key: String, default: FloatArray): FloatArray {
    val array = getArrayOrEmpty(key)
    // Returns a copy, so callers can modify the result without changing the shared default.
    if (array.size() != default.size) return default.copyOf()
    // NaN or infinite values fail here with IllegalArgumentException.
    return FloatArray(array.size()) { index -> array[index].asFloat.also { require(it.isFinite()) } }
}
