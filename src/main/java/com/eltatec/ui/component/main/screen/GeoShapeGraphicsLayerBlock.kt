/*
 * Graphics-layer block that offsets a geo shape around the given pivot and turns it by its
 * direction relative to the map camera bearing.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import com.mapbox.maps.CameraState
import com.dalbenex.eltatec.data.model.websocket.GeoGameShape

class GeoShapeGraphicsLayerBlock(
    private val pivotX: Double,
    private val pivotY: Double,
    private val scaleX: Double,
    private val scaleY: Double,
    private val shape: GeoGameShape,
    private val cameraState: MutableState<CameraState?>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.transformOrigin = TransformOrigin(pivotX.toFloat(), pivotY.toFloat())
        // Shifts by the pivot's distance from the centre, scaled: a pivotX of 0.2 with scaleX 100
        // gives a translation of 30.
        scope.translationX = ((0.5 - pivotX) * scaleX).toFloat()
        scope.translationY = ((0.5 - pivotY) * scaleY).toFloat()
        // A missing direction or camera state counts as 0: direction 90 under bearing 30 turns the
        // shape 60 degrees.
        scope.rotationZ = ((shape.direction ?: 0.0) - (cameraState.value?.bearing ?: 0.0)).toFloat()
    }
}
