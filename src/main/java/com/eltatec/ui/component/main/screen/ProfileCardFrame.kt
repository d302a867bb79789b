/*
 * Draws a tilted, clipped squircle card around the given content that follows drags, reports
 * double taps and plays a radial shine while uploading. Drag deltas build up in dragOffset.
 * Springs smooth that offset into the values that drive rotation, scale and the shadow offset. A
 * launched effect watches the upload flag and loops shineAlpha, and drawWithContent reads it to
 * paint two gradients at the card's bottom-left corner. Ending or cancelling a drag, or tearing
 * down the gesture coroutine, resets the offset to zero, and the card springs back.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import kotlinx.coroutines.delay
import kotlin.random.Random

// 드래그 틸트, 더블탭, 반짝임 효과를 갖는 카드 프레임.
@Composable
@JvmName("ProfileCardFrame_Kz89ssw")
fun ProfileCardFrame(
    cardWidth: Dp,
    isUploading: Boolean,
    onDoubleTap: () -> Unit,
    content: @Composable () -> Unit
) {
    // onDrag divides pixel deltas by this factor, so dragOffset holds dp units. The drag
    // pointerInput is keyed on it and restarts if density changes.
    val density = LocalDensity.current.density
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Falls in [-1.5, 1.5) and is remembered, so each card keeps one fixed lean. It is used both
    // as a dp shift and as extra degrees of rotation.
    val randomTilt = remember { Random.nextFloat() * 3f - 1.5f }
    // The smoothed X is used directly as degrees of rotation, so dragging 30dp right moves the
    // angle about 30° clockwise.
    val dragOffsetX by animateFloatAsState(
        targetValue = dragOffset.value.x,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 158f),
        label = "cardDragX"
    )
    // The vertical drag only moves the shadow, never the card itself.
    val dragOffsetY by animateFloatAsState(
        targetValue = dragOffset.value.y,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 158f),
        label = "cardDragY"
    )
    // 드래그 중에는 scale(1.03125), 놓으면 scale(1)
    val dragScale by animateFloatAsState(
        targetValue = if (dragOffset.value == Offset.Zero) 1f else 1.03125f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 158f),
        label = "cardDragScale"
    )

    // Radial shine — 3s 진행 애니메이션
    val shineAlpha = remember { Animatable(0f) }

    // 업로드 중이면 반짝임을 반복 재생(회차 사이 1.5s 대기), 업로드가 끝나면 멈춤
    val uploading by rememberUpdatedState(isUploading)
    // Keyed on Unit, so it starts once. Inside the loop the flag is read directly, so a stop takes
    // effect only after the current 3s pass ends. Alpha is left at 1, which draws no shine.
    LaunchedEffect(Unit) {
        snapshotFlow { uploading }.collect { nowUploading ->
            if (!nowUploading) return@collect
            // Each upload starts the shine from zero progress, even if an earlier run stopped
            // partway.
            shineAlpha.snapTo(0f)
            while (true) {
                shineAlpha.animateTo(1f, tween(3000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
                // The flag is checked again after the wait, so an upload that ends during the 1.5s
                // pause stops the loop before another pass.
                if (uploading) delay(1500)
                if (!uploading) break
                shineAlpha.snapTo(0f)
            }
        }
    }

    // rememberUpdatedState — onDoubleTap 람다 최신 참조를 유지하면서 pointerInput을 재시작하지 않음
    val latestOnDoubleTap by rememberUpdatedState(onDoubleTap)

    // main-profile-card squircle
    val squircleShape = createSquircleShape(FcRadii.personCard)

    // 다크 모드에서 심볼 opacity 적용
    val isDark = SolarThemeController.activePhase.isDark
    // This factor scales every shine colour below, so in dark mode the gloss is half as strong.
    val symbolAlpha = if (isDark) 0.5f else 1f

    // 드래그에 따라 움직이는 그림자: 기본 offsetY=12dp, opacity=0.125, blur=16dp
    // offsetY += dragOffsetY/20, offsetX -= dragOffsetX/10
    val figmaShadow = FcShadowToken(
        color = Color.Black.copy(alpha = 0.125f),
        blurRadius = 16.dp,
        offsetY = (12f + dragOffsetY / 20f).dp,
        offsetX = (-dragOffsetX / 10f).dp,
    )

    // The height is 1.618 times the width, so a 200dp card is 323.6dp tall.
    Box(
        modifier = Modifier
            .width(cardWidth)
            .height(cardWidth * 1.618f)
            // 전체 카드 영역을 드래그 제스처로 — 이미지 위를 포함한 모든 곳에서 틸트 작동
            .pointerInput(density) {
                // If this coroutine is cancelled by a density key change or by leaving
                // composition, the finally block still clears the offset.
                try {
                    detectDragGestures(
                        onDragEnd = { dragOffset.value = Offset.Zero },
                        onDragCancel = { dragOffset.value = Offset.Zero },
                        onDrag = { _, delta ->
                            dragOffset.value += delta / density
                        }
                    )
                } finally {
                    // 캔슬 등 모든 경우 tilt 초기화
                    dragOffset.value = Offset.Zero
                }
            }
            // 전체 카드 영역에서 더블탭 감지
            .pointerInput(Unit) {
                // Uses its own pointerInput keyed on Unit. latestOnDoubleTap keeps the callback
                // current without restarting the detector.
                detectTapGestures(
                    onDoubleTap = { latestOnDoubleTap() }
                )
            }
            // 무작위 기울기와 드래그 상태에 따른 회전·확대
            .graphicsLayer {
                clip = false
                this.shadowElevation = 0f
                translationX = randomTilt.dp.toPx()
                // The -25 and +20 give a base of -5°. With randomTilt 1 and no drag, the card sits
                // at -4°.
                rotationZ = -25f + randomTilt + dragOffsetX + 20f
                scaleX = dragScale
                scaleY = dragScale
                // The pivot is the bottom-left corner, the same point both shine gradients are
                // centred on.
                transformOrigin = TransformOrigin(0f, 1f)
            }
            .shadowBehind(
                shape = squircleShape,
                shadow = figmaShadow,
            )
            .clip(squircleShape)
            .drawWithContent {
                drawContent()
                // Reading the animated value here means each frame redraws without recomposing.
                val alpha = shineAlpha.value
                if (alpha > 0f) {
                    // 진행도에 따라 광택 세기가 줄어듦
                    val effectiveMag = (1f - 2f * alpha).coerceAtLeast(0f)
                    if (effectiveMag > 0f) {
                        // Works out to about 152.7px. The ring therefore spans roughly 120.6 to
                        // 152.7px from the corner, and it is brightest at 0.83 of the radius.
                        val shineR = 216f / kotlin.math.sqrt(2f)
                        // Plus adds the white ring on top of the card's pixels, so the thin band
                        // brightens what lies under it.
                        drawRect(
                            brush = Brush.radialGradient(
                                *arrayOf(
                                    0f to Color.Transparent,
                                    0.79f to Color.Transparent,
                                    0.83f to Color(1f, 1f, 1f, effectiveMag * 0.62f * symbolAlpha),
                                    0.885f to Color(1f, 1f, 1f, effectiveMag * 0.35f * symbolAlpha),
                                    0.945f to Color(1f, 1f, 1f, effectiveMag * 0.14f * symbolAlpha),
                                    0.98f to Color(1f, 1f, 1f, effectiveMag * 0.04f * symbolAlpha),
                                    1f to Color.Transparent
                                ),
                                center = Offset(0f, size.height),
                                radius = shineR
                            ),
                            blendMode = BlendMode.Plus
                        )
                        // 중앙부 radial 광택 레이어 (Screen 블렌드)
                        drawRect(
                            brush = Brush.radialGradient(
                                *arrayOf(
                                    0.72f to Color.Transparent,
                                    0.87f to Color(1f, 1f, 1f, effectiveMag * symbolAlpha),
                                    1.00f to Color.Transparent
                                ),
                                center = Offset(0f, size.height),
                                radius = shineR
                            ),
                            blendMode = BlendMode.Screen
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The content is drawn first inside the clip, so the shine overlays it.
        content()
    }
}
