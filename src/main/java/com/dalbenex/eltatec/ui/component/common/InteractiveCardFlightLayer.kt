/*
 * Writes an animated flight state onto a graphics layer: scale drops by up to 6% as arm grows, and
 * travel becomes a vertical lift in pixels. Mode 0 also copies opacity into alpha, while any other
 * mode leaves alpha alone.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density

private class InteractiveCardFlightLayer(
  private val mode: Int,
  private val flight: InteractiveCardFlight,
  private val density: Density,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(graphicsLayer: GraphicsLayerScope) {
    when (mode) {
      0 -> {
        graphicsLayer.scaleX = 1f - flight.arm.value * 0.06f
        graphicsLayer.scaleY = 1f - flight.arm.value * 0.06f
        graphicsLayer.alpha = flight.opacity.value
        // Travel is scaled by 0.125 and then by density, so travel 80 at density 2 lifts the layer
        // 20 px.
        graphicsLayer.translationY = flight.travel.value * 0.125f * density.density
      }
      else -> {
        graphicsLayer.scaleX = 1f - flight.arm.value * 0.06f
        graphicsLayer.scaleY = 1f - flight.arm.value * 0.06f
        graphicsLayer.translationY = flight.travel.value * 0.125f * density.density
      }
    }
  }
}

/** The flight's scale and lift on this layer; the caller's alpha stays as it is. */
internal fun GraphicsLayerScope.applyFlightLayer(flight: InteractiveCardFlight, density: Density) =
  InteractiveCardFlightLayer(1, flight, density).invoke(this)
