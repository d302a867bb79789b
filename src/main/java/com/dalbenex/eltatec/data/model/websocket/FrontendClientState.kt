/*
 * Holds one snapshot of a client's appearance, map, location and capability settings as an
 * immutable value that Java serialization can carry.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Every property has a default, so a no-argument instance is valid. Strings and
 * locationServicesEnabled start as null, and the other flags start false, except supportsRive2d
 * and supportsMotionDelta, which start true.
 */
data class FrontendClientState(
    val systemAppearance: String? = null,
    val appAppearance: String? = null,
    val mapAppearance: String? = null,
    val mapLighting: String? = null,
    val mapVisible: Boolean = false,
    val mapReady: Boolean = false,
    val locationAuthorization: String? = null,
    val locationAccuracy: String? = null,
    val locationServicesEnabled: Boolean? = null,
    val reduceMotion: Boolean = false,
    val supportsCharacter3d: Boolean = false,
    val supportsRive2d: Boolean = true,
    val supportsMotionDelta: Boolean = true,
) : Serializable
