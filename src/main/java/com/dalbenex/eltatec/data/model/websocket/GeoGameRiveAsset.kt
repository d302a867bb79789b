/*
 * Describes a Rive animation asset (URL, artboard, state machine, view model and geometry) and
 * checks whether its values are usable.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable
import java.net.URI

/**
 * Each default is empty or zero, so a default-constructed asset fails isSupported.
 */
data class GeoGameRiveAsset(
    val url: String = "",
    val artboard: String = "",
    val stateMachine: String = "",
    val viewModel: String = "",
    val viewModelInstance: String = "",
    val sectorAngle: Double = 0.0,
    val artboardWidth: Double = 0.0,
    val artboardHeight: Double = 0.0,
    val anchor: List<Double> = listOf(0.5, 0.5),
    val outerArcRadius: Double = 0.0
) : Serializable {

    fun isSupported(): Boolean {
        if (artboard.isBlank() || stateMachine.isBlank()) return false
        if (outerArcRadius.isNaN() || outerArcRadius.isInfinite() || outerArcRadius <= 0.0) return false
        if (anchor.size != 2) return false
        // Anchor values are fractions: (0.5, 1.0) passes, while (1.2, 0.5) is rejected.
        if (anchor.any { it.isNaN() || it.isInfinite() || it !in 0.0..1.0 }) return false

        // Only an https URL with a host is accepted; a malformed URL counts as unsupported
        return runCatching {
            val riveUrl = URI(url.trim())
            // A relative URL has a null scheme, so the equals check returns false.
            riveUrl.scheme.equals("https", ignoreCase = true) && !riveUrl.host.isNullOrBlank()
        }.getOrDefault(false)
    }
}
