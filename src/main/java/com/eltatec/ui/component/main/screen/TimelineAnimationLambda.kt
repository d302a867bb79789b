package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

// Draws a 10x10 dot grid, then the route as a polyline with a marker at its middle point.
internal fun DrawScope.drawStamp(points: List<SummaryRoutePoint>, color: Color) { val faded = color.copy(alpha=.09f); val dot = 1.5.dp.toPx(); repeat(10) { x -> repeat(10) { y -> drawCircle(faded, dot, Offset(size.width * x / 9f, size.height * y / 9f)) } }; if (points.isEmpty()) return; val pixels = points.map { Offset(size.width * it.x, size.height * it.y) }; val path = Path().also { p -> pixels.forEachIndexed { index, point -> if (index == 0) p.moveTo(point.x, point.y) else p.lineTo(point.x, point.y) } }; drawPath(path, color, style = Stroke(5.dp.toPx(), cap = StrokeCap.Round)); drawCircle(color, 9.dp.toPx(), pixels[pixels.size / 2]) }

// Frame callback storing the progress through a repeating 4 second cycle.
internal fun wrappedBackgroundShift(shift: MutableFloatState, startTime: Long): (Long) -> Unit = { frameTimeNanos -> shift.floatValue = ((frameTimeNanos - startTime) % 4_000_000_000L).toFloat() / 4_000_000_000L }

// Frame callback remembering the last frame time and returning the seconds elapsed since the start.
internal fun animationTimeSeconds(lastFrame: Ref.ObjectRef<Long?>, startTime: Long): (Long) -> Double = { nanoTime -> lastFrame.element = nanoTime; (nanoTime - startTime) / 1_000_000_000.0 }
