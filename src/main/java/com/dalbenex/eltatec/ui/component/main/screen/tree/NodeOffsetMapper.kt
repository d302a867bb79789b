/*
 * Maps local (u, v) coordinates to a screen Offset near the visit's seen position, mixing u and v
 * with offset and rate factors scaled by zoom before the simulation converts them to screen space.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

internal class NodeOffsetMapper(
    val simulation: RelationshipTreeSimulation,
    val visit: SquirrelVisit,
    val offsetX: Double,
    val rateX: Ref.DoubleRef,
    val zoom: Double,
    val offsetY: Double,
    val rateY: Ref.DoubleRef
) : (Double, Double) -> Offset {

    override fun invoke(u: Double, v: Double): Offset {
        val rootIndex = RelationshipTreeSimulation.rootIndex
        val x = visit.seenX
        val rateXValue = rateX.element
        // Example: offsetX 1, rateX 0.5, zoom 2, u 3, v 4 gives (1 * 3 + 0.5 * 4) * 2 = 10 added
        // to seenX.
        val x1 = (offsetX * u + rateXValue * v) * zoom
        val screenX = simulation.toScreenX(x + x1)
        val y = visit.seenY
        val rateYValue = rateY.element
        val offset = (offsetY * u + rateYValue * v) * zoom
        val screenY = simulation.toScreenY(y + offset)
        return Offset(screenX, screenY)
    }
}
