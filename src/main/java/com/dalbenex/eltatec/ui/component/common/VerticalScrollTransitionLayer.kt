/*
 * Styles a list item on a graphics layer according to how far it has left its scroll viewport.
 * visibleFraction gives a signed coverage from the item and viewport bounds. Its magnitude drives
 * fading, shrinking, blurring and tilting, and its sign picks the transform origin for the
 * OppositeEdge anchor. The item bounds are read from state on every call, so the layer follows the
 * latest measured position.
 */
package com.dalbenex.eltatec.ui.component.common

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

private class VerticalScrollTransitionLayer(
  private val transposed: Boolean,
  private val viewport: VerticalScrollTransitionViewport,
  private val minScale: Float,
  private val blurRadius: Dp,
  private val maxRotation: Float,
  private val transformAnchor: VerticalScrollTransitionAnchor,
  private val itemBoundsState: MutableState<Rect>,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(graphicsLayer: GraphicsLayerScope) {
    val coverage =
      if (transposed) {
        // Swap the axes so horizontal scrolling is measured like vertical scrolling.
        val itemBounds = itemBoundsState.value
        visibleFraction(
          itemBounds = Rect(itemBounds.top, itemBounds.left, itemBounds.bottom, itemBounds.right),
          viewportBounds =
            viewport.boundsInRoot.let { Rect(it.top, it.left, it.bottom, it.right) },
        )
      } else {
        visibleFraction(
          itemBounds = itemBoundsState.value,
          viewportBounds = viewport.boundsInRoot,
        )
      }
    val visibilityProgress = 1f - abs(coverage)
    // With minScale 0.8 and coverage 0.25, progress is 0.75 and scale is 0.95, while blur and
    // rotation reach a quarter of their maximum.
    val scale = (1f - minScale) * visibilityProgress + minScale
    val blurFactor = 1f - visibilityProgress
    val blurPx = with(graphicsLayer) { blurRadius.toPx() } * blurFactor
    val rotationDegrees = maxRotation * blurFactor + visibilityProgress * 0f

    graphicsLayer.renderEffect =
      if (blurPx > 0.05f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        BlurEffect(blurPx, blurPx, TileMode.Decal)
      } else {
        null
      }
    graphicsLayer.alpha = visibilityProgress
    graphicsLayer.scaleX = scale
    graphicsLayer.scaleY = scale
    graphicsLayer.rotationZ = rotationDegrees
    graphicsLayer.transformOrigin =
      when (transformAnchor) {
        VerticalScrollTransitionAnchor.Center ->
          androidx.compose.ui.graphics.TransformOrigin.Center
        VerticalScrollTransitionAnchor.OppositeEdge ->
          when {
            coverage < 0f ->
              if (transposed) {
                androidx.compose.ui.graphics.TransformOrigin(1f, 0.5f)
              } else {
                androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
              }
            coverage > 0f ->
              if (transposed) {
                androidx.compose.ui.graphics.TransformOrigin(0f, 0.5f)
              } else {
                androidx.compose.ui.graphics.TransformOrigin(0.5f, 0f)
              }
            else -> androidx.compose.ui.graphics.TransformOrigin.Center
          }
        // Bottom ignores transposed, so horizontal lists still scale from the bottom centre.
        VerticalScrollTransitionAnchor.Bottom ->
          androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
      }
  }
}
