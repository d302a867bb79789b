package com.dalbenex.eltatec.ui.component.common.voice

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * 음성 가이드라인 Canvas 렌더 본체.
 *
 * fill 영역 아래쪽에는 점선 preview 를, fill 영역에는 직선 rect 또는 사인 물결 stroke 를 그린다.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal class VoiceGuidelineCanvasDrawer(
    private val widthDp: Dp,
    /** null 이면 정해진 resting 모드 유지 */
    private val amplitude: Float?,
    /** level 이 없을 때의 표시 모드 */
    private val resting: VoiceGuidelineResting,
    private val brush: Brush,
    private val phase: Float,
    /** 물결 진폭 배율 — 선 굵기의 60% 에 곱해진다. */
    private val amplitudeState: State<Float>,
) : (DrawScope) -> Unit {
    @Suppress("CognitiveComplexMethod", "LoopWithTooManyJumpStatements", "NestedBlockDepth")
    override fun invoke(scope: DrawScope): Unit = with(scope) {
        // Clamping to the canvas width keeps centerOffsetPx at zero or above.
        val lineWidthPx = widthDp.toPx().coerceAtMost(size.width)
        val canvasHeightPx = size.height

        // X 중앙 정렬용 좌측 오프셋.
        val centerOffsetPx = (size.width - lineWidthPx) / 2f
        val lineStepPx = lineWidthPx / 2f
        val dashGapPx = lineWidthPx
        // Dashes are half a line width tall, so the radius is capped at half of that. A 12px line
        // gives 6px dashes and a radius of min(4, 3) = 3px.
        val cornerRadiusPx = (lineWidthPx / 3f).coerceAtMost(lineStepPx / 2f)

        // 인플레이션 level(0f..1f) → 채워지는 픽셀 영역. level 미주입(null)이면 resting 모드.
        val level = amplitude?.coerceIn(0f, 1f)
        // level null 시 Solid 는 풀 캔버스, Dashed 는 fillHeightPx 0 (점선만)
        val fillHeightPx = when {
            level != null -> canvasHeightPx * level
            resting == VoiceGuidelineResting.Solid -> canvasHeightPx
            else -> 0f
        }
        // A Solid line with no level already covers the whole canvas, so it draws no dashes.
        if (level != null || resting == VoiceGuidelineResting.Dashed) {
            // Dashed 이거나 level 이 주입된 경우에만 점선 preview 를 그린다.
            // fill 영역 아래쪽만 보이도록 clip 한 뒤 캔버스 위에서부터 점을 찍는다.
            val drawCtx = drawContext
            val canvasSize = drawCtx.size
            // Restoring in finally keeps the clip from leaking into the fill drawn next, even if
            // drawing throws.
            drawCtx.canvas.save()
            try {
                drawCtx.transform.clipRect(
                    left = 0f,
                    top = fillHeightPx,
                    right = size.width,
                    bottom = canvasHeightPx,
                    clipOp = ClipOp.Intersect,
                )
                // Dashes always start at y = 0, so the pattern stays still while the clip follows
                // the level. A 12px line gives a 6px dash every 18px, and a dash that would not
                // fit whole is dropped.
                var y = 0f
                while (lineStepPx > 0f && y + lineStepPx <= canvasHeightPx) {
                    drawRoundRect(
                        brush = brush,
                        topLeft = Offset(centerOffsetPx, y),
                        size = Size(lineWidthPx, lineStepPx),
                        cornerRadius = CornerRadius(cornerRadiusPx),
                    )
                    y += lineStepPx + dashGapPx
                }
            } finally {
                drawCtx.canvas.restore()
                drawCtx.size = canvasSize
            }
        }

        // fill 높이가 0 이면 점선 preview 만 그린다.
        if (fillHeightPx <= 0f) return

        // 물결 진폭은 amplitudeState 값 × 선 굵기의 60%.
        // 진폭이 미미(<0.01px)하면 fast path 로 solid rect 를 그린다.
        val wavePx = amplitudeState.value * (lineWidthPx * 0.6f)
        if (wavePx < 0.01f) {
            // Capped at half the fill height so a short fill still keeps fully rounded ends.
            val cornerR = (lineWidthPx / 3f).coerceAtMost(fillHeightPx / 2f)
            drawRoundRect(
                brush = brush,
                topLeft = Offset(centerOffsetPx, 0f),
                size = Size(lineWidthPx, fillHeightPx),
                cornerRadius = CornerRadius(cornerR),
            )
            return
        }

        // 사인파 채움 — 캔버스 가로 중앙을 기준으로 y 마다 sin 변위를 준 path 를 stroke 로 그린다.
        val ridgeCenterX = size.width / 2f
        // Insetting by half the stroke width keeps the round caps inside the fill. A fill shorter
        // than one stroke width collapses both ends to the middle.
        val innerTopY = lineStepPx.coerceAtMost(fillHeightPx / 2f)
        val innerBottomY = (fillHeightPx - lineStepPx).coerceAtLeast(fillHeightPx / 2f)
        // One sine period spans five line widths. Phase counts whole periods, so 1 shifts the wave
        // by spanPx.
        val spanPx = 5 * lineWidthPx
        val stroke = Stroke(
            width = lineWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val wavePath = Path()
        var py = innerTopY
        while (true) {
            // 한 주기 = spanPx, phase 만큼 위상 이동.
            val x = sin((py / spanPx - phase) * (2f * PI.toFloat())) * wavePx + ridgeCenterX
            if (py == innerTopY) wavePath.moveTo(x, py) else wavePath.lineTo(x, py)
            if (py >= innerBottomY) break
            // 1px 스텝 — lineTo 만으로 매끈한 곡선으로 보인다.
            py = (py + 1f).coerceAtMost(innerBottomY)
        }
        drawPath(wavePath, brush = brush, style = stroke)
    }
}
