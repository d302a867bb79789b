/*
 * Fades or transforms the barista content, with the behavior picked by mode. Mode 0 expects a
 * ContentDrawScope and masks the drawn content with a vertical alpha gradient. Any other mode
 * expects a GraphicsLayerScope and sets its alpha, blur and scale.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import com.eltatec.ui.component.main.screen.applyBlurEffect
import com.eltatec.ui.component.main.screen.checkinMarkerAvatarBlock

class BaristaFadeLayer(
	val fadeFraction: Float,
	val alphaState: State<Float>,
	val scaleState: State<Float>,
	val mode: Int,
) : (Any?) -> Unit {
	override fun invoke(obj: Any?) {
		when (mode) {
			0 -> with(obj as ContentDrawScope) {
				drawContent()
				// The fade is capped at a quarter of the height, so the stops stay ordered. For
				// example, at height 400 a fadeFraction of 60 gives 0.15, while 200 is capped to
				// 100 and gives 0.25.
				val fade = minOf(fadeFraction, size.height / 4f) / size.height
				drawRect(
					brush = Brush.verticalGradient(
						colorStops = arrayOf(
							0f to Color.Black.copy(alpha = 1f - alphaState.value),
							fade to Color.Black,
							1f - fade to Color.Black,
							1f to Color.Black.copy(alpha = 1f - scaleState.value),
						),
					),
					blendMode = BlendMode.DstIn,
				)
			}
			else -> with(obj as GraphicsLayerScope) {
				checkinMarkerAvatarBlock
				alpha = alphaState.value
				applyBlurEffect(fadeFraction)
				scaleX = scaleState.value
				scaleY = scaleState.value
				// Scale from the bottom-left corner
				transformOrigin = TransformOrigin(0f, 1f)
			}
		}
	}
}
