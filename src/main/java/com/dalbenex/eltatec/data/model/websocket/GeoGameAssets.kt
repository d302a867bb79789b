/*
 * Bundles optional asset descriptions for one game object; every field is nullable and defaults to
 * null, and the class is Java Serializable.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGameAssets(
    val avatar: ActivityAvatarAsset? = null,
    val type: String? = null,
    val rive2d: GeoGameRiveAsset? = null,
    val character3d: GeoGameCharacterAsset? = null,
    val model3d: String? = null,
    val modelHeading: Double? = null,
    val modelPitch: Double? = null,
    val emoji: String? = null,
    val modelSize: GeoGameModelSize? = null
) : Serializable
