/*
 * Turns a Gson JSON tree into a GeoGameRenderState field by field and tolerates malformed parts
 * rather than failing the whole object. Scalars are read through the text, number and flag helpers
 * on the JSON object. Nested rings go through the private ring method, which hands stroke effects
 * back to the Gson context. Model size is decoded by GeoGameModelSizeAdapter.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GeoGameRenderStateAdapter : JsonDeserializer<GeoGameRenderState> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext,
    ): GeoGameRenderState? {
        // A value that is not a JSON object, such as a string or an array, deserializes to null
        // instead of throwing.
        if (!json.isJsonObject) return null
        val o = json.asJsonObject
        // A blank clip counts as absent. clipTransitions is all or nothing, so {"a":"b","c":1}
        // becomes empty. riveInputs keeps only boolean entries, so {"x":true,"y":"no"} becomes
        // {x=true}. rings drops any entry that ring rejects.
        return GeoGameRenderState(
            action = o.text("action"),
            speed = o.number("speed"),
            tint = o.text("tint"),
            tintOpacity = o.text("tintOpacity"),
            locationValid = o.flag("locationValid"),
            connected = o.flag("connected"),
            returning = o.flag("returning"),
            weakened = o.flag("weakened"),
            vulnerable = o.flag("vulnerable"),
            modelSize = o.get("modelSize")?.let { GeoGameModelSizeAdapter.decode(it) },
            clip = o.text("clip")?.takeIf { it.isNotBlank() },
            clipLoop = o.flag("clipLoop"),
            clipTransitions = o.get("clipTransitions")
                ?.takeIf { it.isJsonObject }?.asJsonObject
                ?.entrySet()
                ?.takeIf { it.all { e -> e.value.isJsonPrimitive && e.value.asJsonPrimitive.isString } }
                ?.associate { it.key to it.value.asString }
                .orEmpty(),
            safe = o.flag("safe"),
            rings = o.get("rings")
                ?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { ring(it, context) },
            riveInputs = o.get("riveInputs")
                ?.takeIf { it.isJsonObject }?.asJsonObject
                ?.entrySet()
                ?.mapNotNull { (k, v) ->
                    if (v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) k to v.asBoolean else null
                }
                ?.toMap()
                .orEmpty(),
        )
    }

    /**
     * Builds one ring, or returns null so that mapNotNull skips it. A missing key becomes an empty
     * string.
     */
    private fun ring(json: JsonElement, context: JsonDeserializationContext): GeoGameRing? {
        if (!json.isJsonObject) return null
        val o = json.asJsonObject
        // A ring without a positive radius is dropped, not the whole list.
        val radius = o.number("radiusMeters")?.takeIf { it > 0 } ?: return null
        // strokeEffect goes through the context, so any adapter registered for GeoGameStrokeEffect
        // is applied.
        return GeoGameRing(
            key = o.text("key").orEmpty(),
            radiusMeters = radius,
            filled = o.flag("filled"),
            fillColor = o.text("fillColor"),
            fillOpacity = o.text("fillOpacity"),
            strokeStyle = o.text("strokeStyle"),
            strokeColor = o.text("strokeColor"),
            strokeOpacity = o.text("strokeOpacity"),
            lineWidth = o.number("lineWidth"),
            strokeEffect = o.get("strokeEffect")
                ?.let { context.deserialize<GeoGameStrokeEffect>(it, GeoGameStrokeEffect::class.java) },
        )
    }
}
