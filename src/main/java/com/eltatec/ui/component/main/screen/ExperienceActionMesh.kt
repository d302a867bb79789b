/*
 * Paints an animated colour mesh background. A frame loop moves a timeline through 0..1 once every
 * 7.7 seconds. Remembered blocks keyed on that timeline rebuild nine blended colours and nine grid
 * points. The canvas scales the points to its size and fills eight triangles whose vertex colours
 * blend across each face. When system animators are off, the loop never runs and the timeline
 * stays at 0.25, which gives one still frame.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** The colour set the mesh cycles through: the purchase action's or the adventure's. */
enum class ExperienceActionMeshStyle { PURCHASE, ADVENTURE }

@Composable
fun ExperienceActionMeshBackground(
    style: ExperienceActionMeshStyle,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Read once per context: true when animators are disabled system-wide. A settings change is
    // not picked up while the context stays the same.
    val reduceMotion = remember(context) { !ValueAnimator.areAnimatorsEnabled() }
    // 0.25 is both the still value and the loop's starting point, so motion on or off begins from
    // the same picture.
    var timeline by remember { mutableFloatStateOf(0.25f) }

    LaunchedEffect(reduceMotion) {
        if (reduceMotion) {
            timeline = 0.25f
            return@LaunchedEffect
        }

        // The first frame's time becomes the origin, so elapsed time starts at zero.
        val startFrameNanos = withFrameNanos { it }
        while (isActive) {
            // Time is taken from the origin and not from per-frame deltas, so dropped frames don't
            // slow the cycle. After 3.85 s the timeline reads 0.75, and at 5.775 s it wraps from 1
            // to 0.
            withFrameNanos { frameTimeNanos ->
                val elapsedSeconds =
                    (frameTimeNanos - startFrameNanos).coerceAtLeast(0L) / 1_000_000_000f
                timeline = (0.25f + elapsedSeconds / 7.7f) % 1f
            }
        }
    }

    val isDarkTheme = SolarThemeController.activePhase.isDark
    val colors = remember(style, timeline, isDarkTheme) {
        val source = when (style) {
            ExperienceActionMeshStyle.PURCHASE -> listOf(
                Color(0xFF4E1743),
                Color(0xFF7A1838),
                Color(0xFF8A2E18),
                Color(0xFF5B205D),
                Color(0xFF922B2B),
                Color(0xFF7B3C0D),
                Color(0xFF4B214E),
                Color(0xFF8B3510),
                Color(0xFF651A34)
            )

            ExperienceActionMeshStyle.ADVENTURE -> listOf(
                Color(0xFF3D3A09),
                Color(0xFF6C4100),
                Color(0xFF3D5020),
                Color(0xFF783A12),
                Color(0xFF5E5300),
                Color(0xFF314B2B),
                Color(0xFF4B2B08),
                Color(0xFF71470A),
                Color(0xFF3A4E1F)
            )
        }
        // The cycle has three equal segments. A timeline of 0.5 gives 1.5, so segment 1, column
        // offset 1 and fraction 0.5.
        val segment = floor(timeline * 3f)
        val colorOffset = segment.toInt() % 3
        val fraction = timeline * 3f - segment
        // Each row of three palette entries rotates. Index 4 at offset 1 reads column 2 and blends
        // source[5] toward source[3] by 0.5. Each segment ends on the colour the next one starts
        // with, so nothing jumps.
        source.mapIndexed { index, color ->
            val row = index / 3 * 3
            val column = (index % 3 + colorOffset) % 3
            val nextColumn = (column + 1) % 3
            lerp(source[row + column], source[row + nextColumn], fraction)
        }.map { color ->
            if (isDarkTheme) color else lerp(color, Color.White, 0.04f)
        }
    }
    // Points are row-major in a unit square, matching the colour order and the draw indices.
    // Corners stay fixed, edge midpoints slide only along their edge, and the centre traces an
    // ellipse. One full phase turn per cycle makes the wrap seamless.
    val pointOffsets = remember(timeline) {
        val phase = timeline * 2f * PI.toFloat()
        listOf(
            Offset(0.000f, 0.000f),
            Offset(0.500f + sin(phase) * 0.180f, 0.000f),
            Offset(1.000f, 0.000f),
            Offset(0.000f, 0.500f + sin(phase + PI.toFloat() * 1.5f) * 0.200f),
            Offset(
                0.500f + cos(phase + PI.toFloat() * 0.25f) * 0.160f,
                0.500f + sin(phase + PI.toFloat() * 0.25f) * 0.220f
            ),
            Offset(1.000f, 0.500f + sin(phase + PI.toFloat() * 0.5f) * 0.200f),
            Offset(0.000f, 1.000f),
            Offset(0.500f + sin(phase + PI.toFloat()) * 0.180f, 1.000f),
            Offset(1.000f, 1.000f)
        )
    }
    // Created once and reused on every frame rather than allocated inside the draw lambda.
    val meshPaint = remember { Paint().apply { color = Color.White } }

    Canvas(
        modifier = modifier,
        onDraw = {
            // The mesh points are normalized to 0..1 and scaled to the canvas here.
            val positions = pointOffsets.map { point ->
                Offset(point.x * size.width, point.y * size.height)
            }
            // Two triangles for each cell of the 3x3 point grid.
            val meshIndices = listOf(
                0, 1, 4, 0, 4, 3,
                1, 2, 5, 1, 5, 4,
                3, 4, 7, 3, 7, 6,
                4, 5, 8, 4, 8, 7
            )
            drawIntoCanvas { canvas ->
                canvas.drawVertices(
                    vertices = Vertices(
                        vertexMode = VertexMode.Triangles,
                        positions = positions,
                        textureCoordinates = positions,
                        colors = colors,
                        indices = meshIndices
                    ),
                    blendMode = BlendMode.Modulate,
                    paint = meshPaint
                )
            }
        }
    )
}
