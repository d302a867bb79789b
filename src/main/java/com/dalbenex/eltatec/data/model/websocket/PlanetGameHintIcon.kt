/*
 * Holds one hint icon's name, label colour, effect and an optional animation.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetGameHintIcon(
    val icon: String,
    val labelColor: String,
    val iconEffect: String,
    val iconAnimation: PlanetIconAnimation?,
) : Serializable
