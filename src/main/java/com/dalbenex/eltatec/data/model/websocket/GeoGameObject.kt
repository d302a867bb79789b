/*
 * Serializable game object whose fields all have defaults, with motion kept as a raw Gson
 * JsonElement.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonElement
import java.io.Serializable

data class GeoGameObject(
    val id: String = "",
    val type: String = "",
    val coordSystem: String = "",
    val shape: GeoGameShape? = null,
    val motion: JsonElement? = null,
    val zIndex: Double = 0.0,
    val assets: GeoGameAssets? = null,
    val animation: GeoGameAnimation? = null,
    val renderState: GeoGameRenderState? = null
) : Serializable {
    /**
     * Render state's model size wins; the assets' size is the fallback, else null.
     */
    val modelSize: GeoGameModelSize?
        get() = renderState?.modelSize ?: assets?.modelSize
}
