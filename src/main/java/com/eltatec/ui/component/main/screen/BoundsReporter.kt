/*
 * Adapts one callback to Compose hooks chosen by kind: kinds 0 and 1 pass a layout node's window
 * bounds, and any other kind installs a dispose handler that reports null.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

class BoundsReporter(private val onBoundsChanged: (Any?) -> Unit, private val kind: Int) : Function1<Any, Any> {
  override fun invoke(p1: Any): Any {
    when (kind) {
      0 -> {
        val rect = (p1 as LayoutCoordinates).boundsInWindow()
        onBoundsChanged(rect)
      }
      1 -> {
        val rect = (p1 as LayoutCoordinates).boundsInWindow()
        onBoundsChanged(rect)
      }
      else -> {
        // Returning the DisposableEffectResult lets the effect run the null report when it is
        // disposed.
        return (p1 as DisposableEffectScope).onDispose { onBoundsChanged(null) }
      }
    }
    return Unit
  }
}
