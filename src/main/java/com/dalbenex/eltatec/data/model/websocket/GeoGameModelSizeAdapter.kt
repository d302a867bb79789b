/*
 * Decodes a model size from JSON, keeping only positive width and height values and discarding the
 * whole size when neither is left. The companion's decode needs no Gson context, and deserialize
 * simply delegates to it.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class GeoGameModelSizeAdapter : JsonDeserializer<GeoGameModelSize> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): GeoGameModelSize? = decode(json)

    companion object {
        // Drop non-positive entries.
        private fun decodePositive(obj: JsonObject, key: String): Double? {
            val value = obj.number(key) ?: return null
            // A zero or negative value such as -2 becomes null, so any scale derived from a kept
            // value is positive.
            return if (value > 0) value else null
        }

        fun decode(json: JsonElement): GeoGameModelSize? {
            if (!json.isJsonObject) return null
            val obj = json.asJsonObject
            val size = GeoGameModelSize(
                widthMeters = decodePositive(obj, "widthMeters"),
                heightMeters = decodePositive(obj, "heightMeters")
            )
            // Drop entries with both dimensions missing.
            if (size.widthMeters == null && size.heightMeters == null) return null
            // For example, widthMeters 0 and heightMeters 3 give a null width and a height of 3.
            return size
        }
    }
}
