/*
 * Wires a long-press-then-drag gesture on a square post to four handler objects that share the
 * same state holders, scale animatable and coroutine scope. Compose's detector calls the start
 * handler once the long press is recognised, then the drag handler for each move, and finally one
 * of the end or cancel handlers. The start, end and cancel handlers are cast to plain function
 * types. The drag handler also gets the pointer scope, density, graphics layer, host view and grid
 * content.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.dalbenex.eltatec.data.model.websocket.GridContentResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import com.eltatec.ui.component.main.screen.DragResetAction
import com.eltatec.ui.component.main.screen.SquareDragGestureHandler
import com.eltatec.ui.component.main.screen.TapOffsetHandler

/**
 * Holds no state of its own: each MutableState belongs to the caller, and the same instances go to
 * every handler that takes them, so those handlers share values.
 */
internal class SquarePostPointerInputHandler(
    private val scope: CoroutineScope,
    private val inProgress: MutableState<Boolean>,
    private val isPressed: MutableState<Boolean>,
    private val dragLiftReady: MutableState<Boolean>,
    private val systemDragStarted: MutableState<Boolean>,
    private val latestDragPointerPosition: MutableState<Offset>,
    private val dragActivationOrigin: MutableState<Offset>,
    private val dragJob: MutableState<Job?>,
    private val dragSourceScale: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val graphicsLayer: GraphicsLayer,
    private val dragHostView: View,
    private val gridContent: GridContentResponse,
) : PointerInputEventHandler {
    /**
     * The handler objects are cast to the function types the detector expects, and those casts are
     * unchecked, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun PointerInputScope.invoke() {
        // Inside this PointerInputScope, a bare density would be the scope's own Float from
        // Density, so this class's fields are named with a qualified this.
        detectDragGesturesAfterLongPress(
            onDragStart = TapOffsetHandler(
                this@SquarePostPointerInputHandler.scope,
                inProgress,
                isPressed,
                dragLiftReady,
                systemDragStarted,
                latestDragPointerPosition,
                dragActivationOrigin,
                dragJob,
                dragSourceScale,
            ) as (Offset) -> Unit,
            // The shared reset action tells end (0) from cancel (1) by its mode.
            onDragEnd = DragResetAction(
                this@SquarePostPointerInputHandler.scope,
                isPressed,
                systemDragStarted,
                dragActivationOrigin,
                dragLiftReady,
                dragJob,
                dragSourceScale,
                0,
            ) as () -> Unit,
            onDragCancel = DragResetAction(
                this@SquarePostPointerInputHandler.scope,
                isPressed,
                systemDragStarted,
                dragActivationOrigin,
                dragLiftReady,
                dragJob,
                dragSourceScale,
                1,
            ) as () -> Unit,
            onDrag = SquareDragGestureHandler(
                this,
                this@SquarePostPointerInputHandler.density,
                graphicsLayer,
                dragHostView,
                gridContent,
                this@SquarePostPointerInputHandler.scope,
                latestDragPointerPosition,
                dragActivationOrigin,
                systemDragStarted,
                dragLiftReady,
                dragSourceScale,
            ),

        )
    }
}
