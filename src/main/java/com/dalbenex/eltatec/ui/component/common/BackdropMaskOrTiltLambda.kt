/*
 * Holds two unrelated callbacks in one class, with the mode fixed by which public constructor is
 * used. Mode 0 is a DrawScope block that draws the downscaled mask layer back at full size and
 * covers it with two brushes, the second as an alpha mask. Mode 1 is a GraphicsLayerScope block
 * that sets rotation, scale and camera distance. The receiver must match the mode or the cast
 * fails, and each mode's nullable fields are set only by its own constructor.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

// Mode 0 records the masked backdrop layer, mode 1 applies the tilt to a graphics layer.
internal class BackdropMaskOrTiltLambda private constructor(
    private val mode: Int,
    // Mask: padding around the recorded layer. Tilt: rotation around the z axis.
    private val amount: Float,
    // Mask: scale of the recorded layer. Tilt: density used for the camera distance.
    private val factor: Float,
    private val topMask: Brush?,
    private val bottomMask: Brush?,
    private val maskLayer: GraphicsLayer?,
    private val pitch: State<Float>?,
    private val roll: State<Float>?,
    private val scaleState: State<Float>?,
) : (Any?) -> Unit {

    constructor(
        padding: Float,
        topMask: Brush,
        bottomMask: Brush,
        scale: Float,
        maskLayer: GraphicsLayer,
    ) : this(0, padding, scale, topMask, bottomMask, maskLayer, null, null, null)

    constructor(
        rotationZ: Float,
        density: Float,
        pitch: State<Float>,
        roll: State<Float>,
        scale: State<Float>,
    ) : this(1, rotationZ, density, null, null, null, pitch, roll, scale)

    override fun invoke(receiver: Any?) {
        when (mode) {
            0 -> {
                val scope = receiver as DrawScope
                val inverseScale = 1f / factor
                // Undoes BackdropRecordRegion's transform: with padding 32, scale 0.5 and offset
                // 10, a point recorded at (32 + 10) * 0.5 = 21 returns to 21 / 0.5 - 32 = 10.
                scope.translate(-amount, -amount) {
                    withTransform({ scale(inverseScale, inverseScale, Offset.Zero) }) {
                        drawLayer(maskLayer!!)
                    }
                }
                scope.drawRect(topMask!!)
                // DstIn keeps what is already drawn only in proportion to this brush's alpha.
                scope.drawRect(bottomMask!!, blendMode = BlendMode.DstIn)
            }
            else -> {
                val scope = receiver as GraphicsLayerScope
                scope.rotationZ = amount
                // Pitch 10 gives 0.5° about y; roll 10 gives 0.25° about x.
                scope.rotationY = pitch!!.value / 20f
                scope.rotationX = roll!!.value / 40f
                scope.scaleX = scaleState!!.value
                scope.scaleY = scaleState.value
                scope.cameraDistance = factor * 8f
            }
        }
    }
}
