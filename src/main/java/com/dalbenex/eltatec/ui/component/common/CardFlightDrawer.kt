/*
 * Draws one card of an InteractiveCardFlight into a DrawScope. On each call it reads the flight's
 * frame, arm and travel values, places the card at its own origin and shrinks it by the arm value.
 * It then fills the shape with the color and paints the layer clipped to that shape. Every save is
 * paired in a finally block with a restore and a reset of drawContext.size, and the translate is
 * reversed the same way, so the scope is left as it was found.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

internal class CardFlightDrawer(
    private val flight: InteractiveCardFlight,
    private val layer: GraphicsLayer,
    private val offsetState: MutableState<Offset>,
    private val color: Color,
    private val shape: Shape
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val frame = flight.frame.value
        // Subtracting offsetState turns the frame into surface coordinates. For example, a frame
        // left of 120 with an offset x of 20 gives a left of 100.
        val displayRect = frame.translate(-offsetState.value)
        // The floor of 1 keeps the width ratio below finite while the layer has zero width.
        val renderWidth = layer.size.width.toFloat().coerceAtLeast(1f)
        val armProgress = flight.arm.value
        // The card drops by travel times 0.125 times density pixels, so a travel of 16 at density
        // 2 gives 4 px.
        val lift = scope.density * (flight.travel.value * 0.125f)

        val translateX = displayRect.left
        val translateY = displayRect.top + lift
        // With the origin at the card's top-left corner, the outline, the pivot and the layer all
        // start at (0,0).
        scope.drawContext.transform.translate(translateX, translateY)
        try {
            val pivot = Offset(displayRect.width / 2f, displayRect.height / 2f)
            val cardCanvasState = scope.drawContext.size
            scope.drawContext.canvas.save()
            try {
                // Shrinks the card evenly about its centre. An arm of 0 keeps full size, 0.5 gives
                // 0.97 and 1 gives 0.94.
                scope.drawContext.transform.scale(1f - armProgress * 0.06f, 1f - armProgress * 0.06f, pivot)
                val card = Path().apply {
                    addOutline(shape.createOutline(displayRect.size, scope.layoutDirection, scope))
                }
                // The fill goes under the layer, so the color shows wherever the layer is
                // transparent.
                scope.drawPath(card, color)
                val clipState = scope.drawContext.size
                scope.drawContext.canvas.save()
                try {
                    scope.drawContext.transform.clipPath(card, ClipOp.Intersect)
                    val layerState = scope.drawContext.size
                    scope.drawContext.canvas.save()
                    try {
                        // The layer is fitted to the card width on both axes.
                        scope.drawContext.transform.scale(
                            scaleX = displayRect.width / renderWidth,
                            scaleY = displayRect.width / renderWidth,
                            pivot = Offset.Zero
                        )
                        // A 300 px card with a 600 px layer scales both axes by 0.5. Anything
                        // taller than the card is cut off by the clip.
                        scope.drawLayer(layer)
                    } finally {
                        scope.drawContext.canvas.restore()
                        scope.drawContext.size = layerState
                    }
                } finally {
                    scope.drawContext.canvas.restore()
                    scope.drawContext.size = clipState
                }
            } finally {
                scope.drawContext.canvas.restore()
                scope.drawContext.size = cardCanvasState
            }
        } finally {
            scope.drawContext.transform.translate(-translateX, -translateY)
        }
    }
}
