package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.websocket.PlanetAvatarPulse
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * 플래닛 아바타 위에 재생하는 펄스 동그라미.
 *
 * 중복 도착에도 재생이 겹치지 않도록 두 가지 불변식을 지킨다:
 * - [pulse] = null 은 "본 것"으로 취급하지 않는다(last-seen 미갱신).
 * - dedupe 는 cursor([pulse].count)가 실제로 증가해야만 재생 — 같은 snapshot 재전달은 재생되지 않는다.
 */
@Composable
@JvmName("PlanetAvatarPulseRing_ziNgDLE")
fun PlanetAvatarPulseRing(
    pulse: PlanetAvatarPulse?,
    sizeDp: Dp,
) {
    val progress = remember { Animatable(1f) } // 1 = 아직 애니 전(안 그림), 0→1 재생
    var plays by remember { mutableIntStateOf(0) }
    // A plain array rather than state, so recording the last count never triggers recomposition.
    // Int.MIN_VALUE marks "nothing seen yet".
    val seen = remember { intArrayOf(Int.MIN_VALUE) } // prev count, 초기값은 "본 적 없음"

    // 진짜로 count 가 증가했을 때만 재생(현재 마운트 동안 본 count 와 비교 — 재오픈/복원/재전달에도 동일 count 면 재생 안 됨).
    LaunchedEffect(pulse?.count) {
        pulse ?: return@LaunchedEffect // null 이어도 seen 을 갱신하지 않는다
        val prev = seen[0]
            .takeIf { it != Int.MIN_VALUE }
        seen[0] = pulse.count
        // The first count after mount only sets the baseline and never plays. A lower count
        // replaces the baseline silently, so 5, 3, 4 plays once, on 4.
        if (prev != null && pulse.count > prev) {
            plays += 1
        }
    }
    LaunchedEffect(plays) {
        if (plays == 0) return@LaunchedEffect
        // Restarting from 0 replays from the start even mid-animation. A new plays value cancels
        // the running effect.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(FcMotion.scaleMillisToBpm(900.0), easing = LinearOutSlowInEasing))
    }
    val color = pulse
        ?.color
        ?.let { FcColors.findColorByName(it) }
        ?: FcColors.accent

    // Reading progress here recomposes every frame while playing.
    if (progress.value >= 1f) return // 안 재생 중엔 아무 것도 그리지 않는다
    Canvas(modifier = Modifier.requiredSize(sizeDp * 2)) {
        val fraction = progress.value
        // With sizeDp 40, maxRadius is 64dp, so the ring reaches past the 40dp half-width of the
        // canvas.
        val maxRadius = sizeDp.toPx() * 1.6f
        val bigRadius = maxRadius * fraction
        val smallRadius = maxRadius * 0.55f * fraction
        drawCircle(color, radius = bigRadius, center = center, alpha = 1f - fraction, style = Stroke(width = 3.5f))
        drawCircle(color, radius = smallRadius, center = center, alpha = (0.85f - fraction * 0.85f).coerceAtLeast(0f))
    }
}
