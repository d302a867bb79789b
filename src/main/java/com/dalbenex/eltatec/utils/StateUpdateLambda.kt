/*
 * One callback updates a MutableState in a way picked by mode: it toggles a Boolean, flags whether
 * a layout is mostly visible, or stores a text layout result; any other mode sets false.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.TextLayoutResult

class StateUpdateLambda(private val state: MutableState<Any?>, private val mode: Int) : (Any?) -> kotlin.Unit {

  override fun invoke(p1: Any?): kotlin.Unit {
    when(mode) {
      // The state must already hold a Boolean, or the cast fails.
      0 -> state.value = !(state.value as Boolean)
      1 -> {
        val coordinates = p1 as LayoutCoordinates
        val bounds = coordinates.boundsInWindow();
        val height = coordinates.size.height;
        // This is true when at least 60% of the height lies within the window bounds; for example,
        // a height of 100 needs 60 or more visible.
        state.value = height > 0 &&
              bounds.height >=  height * 0.6f &&
             (bounds.width > 0f)
      }
      2 -> state.value = p1 as TextLayoutResult
      else -> state.value = false
    }
    
  }
}
