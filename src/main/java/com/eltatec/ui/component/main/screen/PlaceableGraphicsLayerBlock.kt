/*
 * Scales a placeable uniformly, rotates it by twice the negated angle, slides it sideways in
 * proportion to the angle and clips it to the given squircle shape.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Placeable
import com.dalbenex.eltatec.ui.component.theme.SquircleShape

class PlaceableGraphicsLayerBlock(
    private val scale: Float,
    private val angle: Float,
    private val placeable: Placeable,
    private val offsetFactor: Float,
    private val shape: SquircleShape
) : (GraphicsLayerScope) -> Unit {
    override operator fun invoke(graphicsScope: GraphicsLayerScope) {
        graphicsScope.apply {
            this.scaleX = scale
            this.scaleY = scale
            this.rotationZ = -angle*2
            // The slide is a tenth of the width. Width 200, angle 3, factor 1 and scale 1 give
            // translationX -60.
            val slide = placeable.width / 10f
            translationX = (-angle * slide) * offsetFactor * scale
            this.shape = this@PlaceableGraphicsLayerBlock.shape
        }
    }
}
