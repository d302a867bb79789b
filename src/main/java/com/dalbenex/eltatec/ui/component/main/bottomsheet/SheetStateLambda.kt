/*
 * Runs one of several bodies over a single captured MutableState, chosen by caseId. Cases 0, 2, 4
 * and 5 store the argument, either a String or a TextFieldValue. Case 1 returns a
 * ChatDynamicLayoutDisposable for the state. Case 3 returns a horizontal slide transition whose
 * direction depends on a Boolean state. Case 6 and the else case draw in a DrawScope from a
 * VoiceWaveformMotion.Frame held in the state, scaling every alpha by envelopeAlpha.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import com.dalbenex.eltatec.ui.component.theme.FcMotion

// Several sheet lambdas sharing one captured state; caseId picks the body.
class SheetStateLambda(
    private val state: MutableState<Any?>,
    private val caseId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? =
        when (caseId) {
            0 -> {
                state.value = p1 as String
                Unit
            }

            1 -> {
                ChatDynamicLayoutDisposable(state)
            }

            2 -> {
                state.value = p1 as String
                Unit
            }

            3 -> {
                p1 as AnimatedContentTransitionScope<*>
                // Both branches use the same medium spring spec. Only the CaseDispatchLambda
                // offset cases differ: true enters with 5 and exits with 6, false enters with 7
                // and exits with 5.
                if (state.value as Boolean) {
                    val motion = FcMotion
                    slideInHorizontally(motion.springSpecWithDefaults(FcMotion.Movement.Medium), { CaseDispatchLambda(5)(it) as Int }) togetherWith
                            slideOutHorizontally(motion.springSpecWithDefaults(FcMotion.Movement.Medium), { CaseDispatchLambda(6)(it) as Int })
                } else {
                    val motion = FcMotion
                    slideInHorizontally(motion.springSpecWithDefaults(FcMotion.Movement.Medium), { CaseDispatchLambda(7)(it) as Int }) togetherWith
                            slideOutHorizontally(motion.springSpecWithDefaults(FcMotion.Movement.Medium), { CaseDispatchLambda(5)(it) as Int })
                }
            }

            4 -> {
                state.value = p1 as TextFieldValue
                Unit
            }

            5 -> {
                state.value = p1 as TextFieldValue
                Unit
            }

            6 -> {
                val scope = p1 as DrawScope
                // The state must hold a Frame, such as the one written by
                // TimeListOrWaveformFrame's else branch; otherwise the cast throws.
                val frame = state.value as VoiceWaveformMotion.Frame
                val width = scope.size.width
                val halfHeight = scope.size.height / 2
                val gated = envelopeAlpha(frame)
                // With accent between 0 and 1, as the frame updater keeps it, the boost ranges
                // from 1 to 2. For example, accent 0.5 gives 1.5.
                val motionBoost = 1f + frame.accent
                // The 10dp value is converted with the scope's density before it is passed to
                // buildEnvelopePath.
                val gutterFill = with(scope) { 10.dp.toPx() }
                val gutterPath = buildEnvelopePath(gutterFill, halfHeight, width)
                scope.drawPath(
                    path = gutterPath,
                    color = StrandPalette[3].copy(alpha = 0.1f * gated),
                )
                // Close each strand down to the center line and fill it.
                buildStrandPaths(scope, frame).forEachIndexed { index, basePath ->
                    val fillPath = Path().apply {
                        // The path drops from the strand's last point to the right edge at
                        // mid-height, runs back along the center line to the left edge, and
                        // close() joins it to the strand's first point.
                        addPath(basePath)
                        lineTo(width, halfHeight)
                        lineTo(0f, halfHeight)
                        close()
                    }
                    val tint = colorAt(index)
                    scope.drawPath(
                        path = fillPath,
                        color = tint.copy(alpha = (GlowStrength * motionBoost).coerceAtMost(1f) * gated),
                    )
                }
                Unit
            }

            else -> {
                val scope = p1 as DrawScope
                val frame = state.value as VoiceWaveformMotion.Frame
                val halfHeight = scope.size.height / 2
                val width = scope.size.width
                val gated = envelopeAlpha(frame)
                val gutterFill = 1.8f.dp
                // The same envelope path as case 6 is built here, with a 1.8dp pixel width instead
                // of 10dp.
                val strokeWidth = with(scope) { gutterFill.toPx() }
                val outlinePath = buildEnvelopePath(strokeWidth, halfHeight, width)
                val inkColor = StrandPalette[3]
                // The ink fades as the envelope grows. Envelope 0 gives 0.75, and envelope 1 gives
                // 0.3 × 0.75 = 0.225.
                val inkAlpha = (1f - frame.envelope * 0.7f) * 0.75f
                scope.drawPath(
                    path = outlinePath,
                    color = inkColor.copy(alpha = inkAlpha * gated),
                )
                Unit
            }
        }
}
