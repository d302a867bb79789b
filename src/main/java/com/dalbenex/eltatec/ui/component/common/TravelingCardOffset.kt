/*
 * Computes the integer offset that moves a card from its current position to a target rectangle,
 * reading the position from state on each call. Mode 0 rounds to the target's top-left corner.
 * Mode 1 places a grabber centred on the target with its bottom on the target's bottom edge. Other
 * modes truncate instead of rounding.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class TravelingCardOffset(
  private val mode: Int,
  private val targetBounds: Rect,
  private val positionState: MutableState<Offset>,
) : Function1<Density, IntOffset> {
  override fun invoke(density: Density): IntOffset {
    val position = positionState.value
    return when (mode) {
      0 -> {
        val targetRect = targetBounds
        IntOffset(
          x = (targetRect.left - position.x).roundToInt(),
          y = (targetRect.top - position.y).roundToInt(),
        )
      }
      1 -> {
        val targetCenterX = targetBounds.center.x
        val targetBottom = targetBounds.bottom
        IntOffset(
          x = (targetCenterX - position.x - with(density) { expansionGrabberTargetWidth.toPx() } / 2f).roundToInt(),
          y = (targetBottom - position.y - with(density) { expansionGrabberTargetHeight.toPx() }).roundToInt(),
        )
      }
      else -> {
        val targetLeft = targetBounds.left
        val targetTop = targetBounds.top
        IntOffset(
          x = (targetLeft - position.x).toInt(),
          y = (targetTop - position.y).toInt(),
        )
      }
    }
  }
}
