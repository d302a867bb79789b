/*
 * Reports the visibility of one geo game object to a callback held in Compose state. The callback
 * is read at call time, so the latest one is used. Kind 0 reports false when the effect is
 * disposed, and any other kind reports the Boolean it receives.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.websocket.GeoGameObject

/** Kind 0 registers the dispose callback of a geo game object; otherwise reports its toggle. */
class GeoGameToggleHandler(
    val geoObject: GeoGameObject,
    val callbackState: State<*>,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> (p1 as DisposableEffectScope).onDispose {
            @Suppress("UNCHECKED_CAST")
            val callback = callbackState.value as (String, Boolean) -> Unit
            callback(geoObject.id, false)
        }
        else -> {
            val visible = p1 as Boolean
            @Suppress("UNCHECKED_CAST")
            val callback = callbackState.value as (String, Boolean) -> Unit
            callback(geoObject.id, visible)
        }
    }
}
