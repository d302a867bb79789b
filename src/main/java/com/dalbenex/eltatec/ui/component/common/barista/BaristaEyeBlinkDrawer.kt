/*
 * Draws two animated eyes as a reusable draw lambda, reading animation state on each draw. While
 * eyes are visible, one phase clock drives a periodic blink (a vertical squash) and a small gaze
 * wander (a translation scaled by bobOffset). Base eyes, the optional glow pass and the iridescent
 * sparkles all sit inside one translate and scale, so they move and blink together.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.scaleLuminance
import com.dalbenex.eltatec.utils.gaussian
import com.dalbenex.eltatec.utils.noise

internal class BaristaEyeBlinkDrawer(
	val eyesVisible: Boolean,
	val baseColor: Color,
	val alphaState: Animatable<Float, *>,
	val eyeOffsetX: Dp,
	val eyeOffsetY: Dp,
	val eyeSpacing: Dp,
	val eyeSize: Dp,
	val bobOffset: Dp,
	val bobOffsetY: Dp,
	val phaseState: MutableDoubleState,
	val scaleState: Animatable<Float, *>,
	val leftEyeState: Animatable<BaristaEyeShape, *>,
	val rightEyeState: Animatable<BaristaEyeShape, *>,
	val glowEnabled: Boolean,
	val glowRadius: Float,
	val iridescenceAlphaState: Animatable<Float, *>,
	val iridescenceRadius: Dp,
	val iridescenceStrokeState: Animatable<Float, *>,
) : (DrawScope) -> Unit {
	override fun invoke(scope: DrawScope) {
		val scaleAnim = scaleState
		val leftEye = leftEyeState
		val rightEye = rightEyeState
		val iridescenceAlpha = iridescenceAlphaState
		val iridescenceStroke = iridescenceStrokeState
		// When the eyes are hidden, the phase is never read: blinkT stays 1 and the wander stays
		// zero, so the eyes are still and unsquashed.
		val phase = if (eyesVisible) phaseState.doubleValue else null
		// One blink per 4.5 s cycle, at a pseudo-random moment within the cycle
		val blinkT = if (phase != null) {
			// Example: phase 10.0 gives cycle 2 and local 1.0. The blink is then centered at 0.5
			// plus three times noise(2, 7) seconds into that cycle.
			val cycle = kotlin.math.floor(phase / 4.5).toInt()
			val local = phase - (cycle * 4.5)
			val blinkCenter = (noise(cycle, 7) * 3 + 0.5)
			// Only 0.9 of the closure is subtracted, so a closure of 1 leaves blinkT at 0.1, not
			// zero.
			val closure = gaussian((local - blinkCenter) / 0.08)
			(1 - closure * 0.9).toFloat()
		} else {
			1f
		}
		// Slow gaze wander built from incommensurate sine periods
		val wanderRaw = if (phase != null) {
			val p = phase * Math.PI * 2.0
			val sx = kotlin.math.sin(p / 7.0) * 0.6 +
				kotlin.math.sin(p / 11.3) * 0.4
			val sy = kotlin.math.sin(p / 9.1)
			// The sine weights sum to 1, so the x wander stays within ±0.12 and the y wander
			// within ±0.06 before they are multiplied by bobOffset pixels.
			sx * 0.12 to sy * 0.06
		} else {
			0.0 to 0.0
		}
		with(scope) {
			val ink = FcColors.navigationRibbonIcon
			val eyeInk = lerp(baseColor, ink, alphaState.value)
			val eyeSizePx = Size(eyeSize.toPx(), eyeSize.toPx())
			// The pivot lies halfway between the two eyes horizontally and at mid eye height, so a
			// blink squashes both eyes toward their shared center line.
			val pivot = Offset(eyeSpacing.toPx() / 2f + eyeSizePx.width, eyeSizePx.height / 2f)
			val dx = eyeOffsetX.toPx() + (wanderRaw.first * bobOffset.toPx()).toFloat()
			val dy = bobOffsetY.toPx() + (bobOffset.toPx() * wanderRaw.second).toFloat()
			translate(left = dx, top = dy) {
				scale(
					scaleX = 1f,
					scaleY = scaleAnim.value * blinkT,
					pivot = pivot,
				) {
					drawEye(
						shape = leftEye.value,
						origin = Offset.Zero,
						cell = eyeSizePx,
						color = eyeInk,
					)
					drawEye(
						shape = rightEye.value,
						origin = Offset(eyeSizePx.width + eyeSpacing.toPx(), 0f),
						cell = eyeSizePx,
						color = eyeInk,
					)
					// The glow redraws both eyes over the base pass, in luminance-scaled ink at
					// the fade alpha. It is skipped when fully faded out.
					if (glowEnabled && alphaState.value > 0f) {
						val glowInk = scaleLuminance(glowRadius, FcColors.navigationRibbonIcon)
							.copy(alpha = alphaState.value)
						drawEye(
							shape = leftEye.value,
							origin = Offset.Zero,
							cell = eyeSizePx,
							color = glowInk,
						)
						drawEye(
							shape = rightEye.value,
							origin = Offset(eyeSizePx.width + eyeSpacing.toPx(), 0f),
							cell = eyeSizePx,
							color = glowInk,
						)
					}
					if (iridescenceAlpha.value > 0f) {
						val sheenSize = iridescenceRadius.toPx()
						// Each color keeps its own alpha times the animated alpha, and gets the
						// glow's luminance scaling when glow is on.
						val sheenColors = FcColors.iridescence.map { color ->
							(if (glowEnabled) scaleLuminance(glowRadius, color) else color)
								.copy(alpha = color.alpha * iridescenceAlpha.value)
						}
						// Sparkles sit at the right edge of each eye, half a sheen size down, and
						// each call receives its own copy of the colors.
						for (x in listOf(eyeSizePx.width, eyeSizePx.width * 2 + eyeSpacing.toPx())) {
							drawSparkle(
								Offset(x, sheenSize / 2),
								sheenSize,
								iridescenceStroke.value,
								ArrayList(sheenColors),
							)
						}
					}
				}
			}
		}
	}
}
