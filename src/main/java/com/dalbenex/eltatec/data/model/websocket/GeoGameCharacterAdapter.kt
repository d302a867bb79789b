/*
 * Reads typed primitives from a Gson JsonObject, returning null for a missing key or a value of
 * the wrong kind instead of throwing.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject

internal fun JsonObject.text(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

/**
 * Numeric strings such as "1.5" also parse here; NaN and infinite values become null.
 */
internal fun JsonObject.number(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.takeIf {
        !it.isNaN() && !it.isInfinite()
    }

internal fun JsonObject.flag(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
