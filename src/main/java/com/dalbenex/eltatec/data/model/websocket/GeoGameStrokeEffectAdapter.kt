/*
 * Gson deserializer that builds a GeoGameStrokeEffect key by key, reading two text keys and two
 * numeric keys. Any key that is missing or has the wrong JSON type becomes null instead of causing
 * a failure.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

@StabilityInferred(parameters = 1)
class GeoGameStrokeEffectAdapter : JsonDeserializer<GeoGameStrokeEffect> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): GeoGameStrokeEffect {
        // Any element that is not a JSON object, such as an array or a bare string, yields a
        // default GeoGameStrokeEffect rather than throwing.
        val obj: JsonObject = json.takeIf { it.isJsonObject }?.asJsonObject
            ?: return GeoGameStrokeEffect()

        // Only finite numeric primitives are accepted; anything else becomes null.
        fun deserializeNumber(key: String): Double? =
            obj.get(key)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.let { element -> runCatching { element.asDouble }.getOrNull() }
                ?.takeIf { it.isFinite() }

        // Numbers and booleans are rejected rather than coerced to text, so "type": 5 gives a null
        // type.
        fun deserializeText(key: String): String? =
            obj.get(key)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString

        // Each key is read on its own, so one bad value such as periodMs of "fast" nulls only that
        // field.
        return GeoGameStrokeEffect(
            type = deserializeText("type"),
            periodMs = deserializeNumber("periodMs"),
            direction = deserializeText("direction"),
            minOpacity = deserializeNumber("minOpacity")
        )
    }
}
