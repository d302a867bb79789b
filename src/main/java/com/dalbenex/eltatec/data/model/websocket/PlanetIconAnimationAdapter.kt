/*
 * Decodes Gson JSON into PlanetIconAnimation and returns null instead of throwing for any
 * malformed or incomplete object. deserialize first reads an integral version and then branches.
 * Version 2 reads effect, repeatMode, speed, direction and scope and fills the remaining fields
 * with fixed values. Any other version reads a steps array plus delay and spring numbers, but no
 * speed, direction or scope. The helpers check the JSON type before reading, so a wrongly typed
 * field counts as missing rather than being coerced.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

internal class PlanetIconAnimationAdapter : JsonDeserializer<PlanetIconAnimation?> {
    private fun readNumber(
        obj: JsonObject,
        key: String,
    ): Double? {
        val element = obj.get(key) ?: return null
        // Only numeric primitives count: a quoted "1.5" or a JSON null gives null.
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) element.asDouble else null
    }

    private fun readText(
        obj: JsonObject,
        key: String,
    ): String? {
        val element = obj.get(key) ?: return null
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
    }

    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext,
    ): PlanetIconAnimation? {
        if (!json.isJsonObject) return null
        val obj = json.asJsonObject
        val versionValue = readNumber(obj, "version") ?: return null
        // Rejects non-finite values and fractions. For example, 2.5 fails because toInt gives 2
        // and 2.0 differs from 2.5, while 2.0 becomes version 2.
        if (!versionValue.isFinite() || versionValue != versionValue.toInt().toDouble()) return null
        val version = versionValue.toInt()
        return if (version == 2) {
            // Each Elvis return exits deserialize itself, so one missing required field makes the
            // whole result null. The delay, spring and steps values here are fixed and are not
            // read from JSON.
            PlanetIconAnimation(
                version = version,
                effect = readText(obj, "effect") ?: return null,
                repeatMode = readText(obj, "repeatMode") ?: return null,
                repeatDelayMs = 0.0,
                initialDelayMs = 0.0,
                springBounce = 0.0,
                springDampingRatio = 1.0,
                springStiffness = 1.0,
                steps = emptyList(),
                speed = readNumber(obj, "speed") ?: return null,
                direction = readText(obj, "direction") ?: return null,
                scope = readText(obj, "scope") ?: return null,
            )
        } else {
            // A missing or non-array steps field rejects the payload, but an empty array is
            // accepted and gives an empty step list.
            val stepArray = obj.get("steps")?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return null
            val steps = ArrayList<PlanetIconAnimation.Step>(10)
            for (element in stepArray) {
                // A non-object entry, or a step lacking any of its four numbers, discards the
                // whole animation rather than skipping that step.
                if (!element.isJsonObject) return null
                val step = element.asJsonObject
                steps +=
                    PlanetIconAnimation.Step(
                        durationMs = readNumber(step, "durationMs") ?: return null,
                        scale = readNumber(step, "scale") ?: return null,
                        rotationDegrees = readNumber(step, "rotationDegrees") ?: return null,
                        opacity = readNumber(step, "opacity") ?: return null,
                    )
            }
            // speed, direction and scope keep their defaults here, and the version is not 2, so
            // playable never accepts this object.
            PlanetIconAnimation(
                version = version,
                effect = readText(obj, "effect") ?: return null,
                repeatMode = readText(obj, "repeatMode") ?: return null,
                repeatDelayMs = readNumber(obj, "repeatDelayMs") ?: return null,
                initialDelayMs = readNumber(obj, "initialDelayMs") ?: return null,
                springBounce = readNumber(obj, "springBounce") ?: return null,
                springDampingRatio = readNumber(obj, "springDampingRatio") ?: return null,
                springStiffness = readNumber(obj, "springStiffness") ?: return null,
                steps = steps,
            )
        }
    }
}
