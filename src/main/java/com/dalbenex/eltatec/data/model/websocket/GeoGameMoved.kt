/*
 * Applies a movement update to a GeoGameObject, replacing only the fields the update carries. The
 * center must have at least two coordinates, the heading goes into the assets, and speed and
 * action merge into the render state.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGameMoved(
    val id: String = "",
    val center: List<Double>? = null,
    val heading: Double? = null,
    val speed: Double? = null,
    val action: String? = null
) : Serializable {
    fun applied(obj: GeoGameObject): GeoGameObject {
        var updated = obj
        if ((center?.size ?: 0) >= 2) {
            val shape = updated.shape
            updated = updated.copy(shape = shape?.copy(center = center))
        }
        if (heading != null) {
            val assets = updated.assets
            updated = updated.copy(assets = assets?.copy(modelHeading = heading))
        }
        // With neither speed nor action, the render state is left as it was, even when it is null.
        if (speed == null && action == null) return updated

        val renderState = updated.renderState ?: GeoGameRenderState()
        updated = updated.copy(
            renderState = renderState.copy(
            speed = speed ?: renderState.speed,
            action = action ?: renderState.action
        ))
        return updated
    }
}
