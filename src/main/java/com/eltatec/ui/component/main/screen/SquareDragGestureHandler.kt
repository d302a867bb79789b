package com.eltatec.ui.component.main.screen

import android.content.ClipData
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.screen.settleDragScale
import com.dalbenex.eltatec.ui.component.main.screen.settleDragScaleOnDrag
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer-move handler for a square post that hands the gesture to platform drag-and-drop once it
 * passes touch slop.
 */
class SquareDragGestureHandler(
    val pointerScope: PointerInputScope,
    val density: Density,
    val graphicsLayer: GraphicsLayer,
    val view: View,
    val content: GridContentResponse,
    val scope: CoroutineScope,
    val dragPosition: MutableState<Offset>,
    val startOffset: MutableState<Offset>,
    val dragging: MutableState<Boolean>,
    val dragStarted: MutableState<Boolean>,
    val scale: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming every change keeps parent gesture handlers from also reacting to this drag.
        change.consume()
        dragPosition.value = change.position
        val start = startOffset.value
        // An unspecified start offset has NaN coordinates and never counts as moved
        val hasMoved = !start.x.isNaN() && !start.y.isNaN() &&
            (change.position - start).getDistance() >= pointerScope.viewConfiguration.touchSlop

        // Drag-and-drop starts at most once per gesture: dragging is cleared and dragStarted set
        // before the call, so later moves skip this block.
        if (dragging.value && !dragStarted.value && hasMoved) {
            dragging.value = false
            val shadowBuilder = SquarePostDragShadowBuilder(density, graphicsLayer, change.position.packedValue)
            dragStarted.value = true
            val started = view.startDragAndDrop(
                ClipData(
                    "square-post",
                    arrayOf("application/vnd.com.pkf.eltatec.square-post"),
                    ClipData.Item(content.squareContent.id.toString()),
                ),
                shadowBuilder,
                content.squareContent.id,
                View.DRAG_FLAG_OPAQUE,
            )
            // A refused drag resets dragStarted and springs the card's scale back to rest.
            if (!started) {
                dragStarted.value = false
                scope.launch {
                    settleDragScaleOnDrag(scale)
                }
            } else {
                // Settling the scale and waiting for the drop run in separate coroutines, so
                // neither blocks the other.
                scope.launch {
                    settleDragScale(scale)
                }
                scope.launch {
                    awaitDragCompletion(shadowBuilder, view, dragStarted)
                }
            }
        }
    }
}

/**
 * Shrinks the drag shadow from the enlarged preview to the card (SwitchLambda 1 redraws it each
 * frame), then ends this drag's hold so the next gesture may start one.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun awaitDragCompletion(builder: SquarePostDragShadowBuilder, view: View, dragStarted: MutableState<Boolean>) {
    Animatable(0f).animateTo(
        1f,
        FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium),
        block = SwitchLambda(builder, view, 1) as Animatable<Float, AnimationVector1D>.() -> Unit,
    )
    dragStarted.value = false
}
