/*
 * A single function class whose kind picks one of five behaviours; each reads its stored state
 * from value and payload and takes a per-call argument p1. Kind 0 logs through a
 * LocationSourceRunner, and kind 1 constructs the imported class from value and a String payload.
 * Kind 2 and the default draw on a DrawScope, and kind 3 writes elapsed seconds into a
 * MutableDoubleState.
 */
package com.dalbenex.eltatec.location

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.TransitionSessionDisposable
import com.dalbenex.eltatec.ui.component.theme.FcColors
import java.io.Serializable

class LocationMiscLambda private constructor(
    private val kind: Int,
    private val value: Long,
    private val payload: Any?,
) : (
    Any?,
) -> Any? {

    /**
     * Both secondary constructors only reorder arguments into the primary one; this one also
     * requires a Serializable payload.
     */
    constructor(value: Long, payload: Serializable, kind: Int) : this(kind, value, payload)

    constructor(payload: Any?, value: Long, kind: Int) : this(kind, value, payload)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: Any?,
    ): Any? = when (
        kind
    ) {
        0 -> {
            val runner = payload as LocationSourceRunner
            runner.logState(
                "gms subscribed callbackRun=$value",
            )
            Unit
        }

        1 -> TransitionSessionDisposable(
            value,
            payload as String,
        )

        2 -> {
            val progress = payload as Double
            val scope = p1 as DrawScope
            // progress is a 0..1 fraction: 0.25 gives a 90° clockwise sweep starting at -90°, the
            // top of the circle.
            val sweepAngle = (progress * 360).toFloat()
            val stroke = Stroke(
                width = with(scope) { 1.5.dp.toPx() },
                cap = StrokeCap.Round,
            )
            // value holds a packed Compose colour, which Color(value.toULong()) rebuilds.
            scope.drawArc(
                color = Color(value.toULong()),
                startAngle = -90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                style = stroke,
            )
            Unit
        }

        // Subtracting the start value and dividing by 1e9 turns a nanosecond difference into
        // seconds: a start of 2_000_000_000 and a p1 of 3_500_000_000 store 1.5.
        3 -> {
            (payload as MutableDoubleState).doubleValue = (
                (
                    p1 as Long
                ) - value
                ) / 1_000_000_000.0
            Unit
        }

        else -> {
            val circles = payload as ArrayList<Pair<Float, Float>>
            val scope = p1 as DrawScope
            // One diagonal gradient, from the top-left to the bottom-right corner, is shared by
            // all circles; each circle is drawn at the scope's default centre with its own radius
            // and alpha.
            val brush = Brush.linearGradient(
                colors = listOf(FcColors.goldenGlow, Color(value.toULong()).copy(alpha = 0.6f)),
                start = Offset.Zero,
                end = Offset(scope.size.width, scope.size.height),
            )
            for ((radius, alpha) in circles) {
                scope.drawCircle(brush = brush, radius = radius, alpha = alpha)
            }
            Unit
        }
    }
}
