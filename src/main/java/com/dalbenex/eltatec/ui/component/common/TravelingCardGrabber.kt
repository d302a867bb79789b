/*
 * Holds a captured GraphicsLayer and the point where it should appear, and draws it into a host by
 * subtracting the host's top-left. For example, origin (300,500) with host (100,200) draws at
 * (200,300). Because origin is snapshot state, draws that read it update when it changes.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

class TravelingCardGrabber(val picture: GraphicsLayer) {
    var origin by mutableStateOf(Offset.Zero) // 截图的起点坐标

    /** Draws the picture at [origin], in a host whose root top-left is [hostTopLeft]. */
    fun draw(scope: DrawScope, hostTopLeft: Offset) {
        scope.translate(origin.x - hostTopLeft.x, origin.y - hostTopLeft.y) { drawLayer(picture) }
    }
}
