/*
 * Paints the waveform strands for the frame held in frameState, which must be a
 * VoiceWaveformMotion.Frame or the cast throws. buildStrandPaths supplies one path per strand, and
 * colorAt picks each strand's color by index. envelopeAlpha scales every alpha, so a zero envelope
 * leaves everything fully transparent. All paths share the given blendMode.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Paints the live recording waveform strands. With [phase] 0 each strand gets a translucent
 * wash filled down to the vertical middle plus a round-capped stroke; otherwise each strand is
 * stroked with a horizontal gradient that blends into the next strand's color.
 */
internal class WaveformCanvasDrawer(
    private val blendMode: BlendMode,
    private val phase: Int,
    private val frameState: MutableState<Any?>
) : (DrawScope) -> Unit {
    override fun invoke(
        scope: DrawScope
    ) {
        val frame = frameState.value as VoiceWaveformMotion.Frame
        when (phase) {
            0 -> {
                val width = scope.size.width
                val inputMidY = scope.size.height / 2
                val envelope = envelopeAlpha(frame)
                // settle raises stroke opacity with accent. Accent 1 gives 0.28 × 2 = 0.56, and
                // accent 3 gives 1.12, which is capped to 1 before the envelope is applied.
                val settle = (frame.accent + 1)
                buildStrandPaths(scope, frame).forEachIndexed { index, path ->
                    val strand = path
                    // Joining the strand's end back through the middle line at both edges turns it
                    // into a fillable region between the strand and the vertical middle.
                    val washPath = Path().apply {
                        addPath(strand)
                        lineTo(width, inputMidY)
                        lineTo(0f, inputMidY)
                        close()
                    }
                    // The wash stays faint: with envelope 1 its alpha is 0.13, drawn beneath the
                    // stroke of the same strand.
                    scope.drawPath(
                        path = washPath,
                        color = colorAt(index).copy(alpha = envelope * 0.13f),
                        blendMode = blendMode
                    )
                    scope.drawPath(
                        path = strand,
                        color = colorAt(index).copy(
                            alpha = (0.28f * settle).coerceAtMost(1f) * envelope
                        ),
                        style = Stroke(width = with(scope) { 3.5f.dp.toPx() }, cap = StrokeCap.Round),
                        blendMode = blendMode
                    )
                }
            }

            else -> {
                val width = scope.size.width
                val envelope = envelopeAlpha(frame)
                // The stops begin at 0.10 and end at 0.90, so the outer tenths of the width keep
                // the edge color at 0.35 × envelope. The 0.70 stop takes the next index's color,
                // tying neighbouring strands together.
                buildStrandPaths(scope, frame).forEachIndexed { index, path ->
                    scope.drawPath(
                        path = path,
                        brush = Brush.horizontalGradient(
                            colorStops = *arrayOf(
                                0.10f to colorAt(index).copy(alpha = envelope * 0.35f),
                                0.40f to colorAt(index).copy(alpha = envelope * 0.75f),
                                0.70f to colorAt(index + 1).copy(alpha = envelope * 0.55f),
                                0.90f to colorAt(index).copy(alpha = envelope * 0.35f)
                            ),
                            startX = 0f,
                            endX = width
                        ),
                        style = Stroke(width = with(scope) { 1.4f.dp.toPx() }, cap = StrokeCap.Round),
                        blendMode = blendMode
                    )
                }
            }
        }
    }
}
