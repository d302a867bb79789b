/*
 * Builds a GeoGameCharacterAsset from a JSON element, returning null when the element is not an
 * object.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GeoGameCharacterAssetAdapter : JsonDeserializer<GeoGameCharacterAsset> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): GeoGameCharacterAsset? {
        if (!json.isJsonObject) return null
        val obj = json.asJsonObject
        // A missing url becomes an empty string, while absent speeds stay null.
        return GeoGameCharacterAsset(
            url = obj.text("url") ?: "",
            walkSpeed = obj.number("walkSpeed"),
            runSpeed = obj.number("runSpeed")
        )
    }
}
