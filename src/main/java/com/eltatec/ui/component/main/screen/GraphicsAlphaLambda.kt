/*
 * Ties a layer's alpha to a progress state; kind 0 only fades, while other kinds also slide up
 * from one row height below.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class GraphicsAlphaLambda(private val kind: Int, private val progress: State<Float>) : (GraphicsLayerScope) -> Unit {
  override fun invoke(scope: GraphicsLayerScope) {
    when (kind) {
      0 -> {
        scope.alpha = progress.value
      }
      else -> {
        scope.alpha = progress.value
        // At progress 0.25 the layer sits 0.75 row heights down, and at progress 1 it reaches its
        // final position.
        val remaining = 1f - progress.value
        scope.translationY = with(scope) { wikiContentsRowHeight.toPx() } * remaining
      }
    }
  }
}
