/*
 * Pointer-input handler for a slide-to-unlock control. It wires the drag, drag-end and drag-cancel
 * callbacks to objects that share one offset animation, one unlock flag and one coroutine scope.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class SlideToUnlockPointerHandler(
    private val maxSwipePx: Float,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val isUnlocked: MutableState<Boolean>,
    private val onUnlock: () -> Unit,
    private val scope: CoroutineScope
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The flag is checked once, when this block starts; while unlocked, no drag detection runs
        // here.
        if (!isUnlocked.value) {
            // Each callback gets the same scope and offset, so all of them act on one shared thumb
            // position.
            detectDragGestures(
                onDragEnd = SlideToUnlockLauncher(
                    maxSwipePx,
                    offsetX,
                    isUnlocked,
                    onUnlock,
                    scope
                ),
                onDragCancel = { DeferredActionRunnable(scope, offsetX, 0).invoke() },
                onDrag = SlideDragHandler(scope, offsetX, maxSwipePx)
            )
        }
    }
}
