/*
 * Picks a character's 3D model URL, returning null unless the object is character3d with a model
 * size, its trimmed URL is not in the failed set, and it parses as https with a host.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.dalbenex.eltatec.data.model.websocket.GeoGameObject
import java.net.URI
import java.net.URISyntaxException

fun resolveModelUrl(obj: GeoGameObject, failed: Set<String>): String? {
    val assets = obj.assets ?: return null
    if (assets.type != "character3d" || obj.modelSize == null) return null
    val raw = assets.character3d?.url?.trim().orEmpty()
    if (raw in failed) return null
    val uri = try { URI(raw) } catch (_: URISyntaxException) { null }
    if (uri == null || !uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) return null
    return uri.toString()
}
