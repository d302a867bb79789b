package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Implements java.io.Serializable; with every field defaulted, a bare instance is an open hint
 * with empty texts.
 */
data class PlanetGameHint(
    val closed: Boolean = false,
    val title: String = "",
    val subTitle: String = "",
    val message: String = "",
    val reason: String? = null,
    val bannerStyle: String? = null,
    val icon: String? = null,
    val labelColor: String? = null,
    val iconEffect: String? = null,
    val iconAnimation: PlanetIconAnimation? = null,
    val bannerColor: String? = null
) : Serializable {
    /** Builds the banner icon from the trimmed icon value; none when it is blank or the hint is closed. */
    fun getHintIcon(): PlanetGameHintIcon? {
        // A missing colour or effect becomes an empty string, while the animation is passed on as
        // null.
        return icon?.trim()?.takeIf { it.isNotEmpty() && !closed }?.let { path ->
            PlanetGameHintIcon(
                path,
                labelColor.orEmpty(),
                iconEffect.orEmpty(),
                iconAnimation
            )
        }
    }
}
