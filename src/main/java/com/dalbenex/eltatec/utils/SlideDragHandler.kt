/*
 * Drag callback that consumes each pointer change and passes the drag amount and slidable to
 * dragSlideOffset inside a coroutine.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SlideDragHandler(val scope: CoroutineScope, val offset: Animatable<Float, AnimationVector1D>, val slidable: Float) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming marks the change as handled, so later pointer handlers see it as consumed.
        change.consume()
        // Each drag event launches its own coroutine in scope.
        scope.launch { dragSlideOffset(offset, dragAmount, slidable) }
    }
}
