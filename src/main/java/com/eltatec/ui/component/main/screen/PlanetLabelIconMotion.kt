/*
 * Drives a map label icon through the steps of a PlanetIconAnimation by changing the scale,
 * rotation and alpha of a graphics layer on each frame. A LaunchedEffect keyed on the animation
 * and the enabled flag plays the steps in order, and each segment starts from whatever frame the
 * previous one left. Scale and rotation follow a closed-form spring that runs for the longer of
 * the two springDurationSeconds results. Opacity moves linearly over the step's durationMs. Every
 * frame goes into a remembered state that the graphicsLayer block reads, and the cycle repeats
 * until the effect is cancelled or no step differs from the current frame.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.data.model.websocket.PlanetIconAnimation
import com.dalbenex.eltatec.utils.rememberDecorativeMotionEnabled
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Seconds a spring with the animation's damping ratio and stiffness takes to settle from
 * [fromValue] to [toValue].
 *
 * Spring segments travel toward their target for a duration derived from the spring parameters;
 * opacity crossfades over the step's declared duration. A segment completes only after all
 * active channels have arrived.
 */
internal fun springDurationSeconds(
    fromValue: Double,
    toValue: Double,
    animation: PlanetIconAnimation,
): Double =
    TargetBasedAnimation(
        animationSpec = spring(
            dampingRatio = animation.springDampingRatio.toFloat(),
            stiffness = animation.springStiffness.toFloat(),
            visibilityThreshold = 0.001f,
        ),
        typeConverter = Float.Companion.VectorConverter,
        initialValue = fromValue.toFloat(),
        targetValue = toValue.toFloat(),
        initialVelocity = 0f,
    ).durationNanos / 1_000_000_000.0

/**
 * 지도 라벨 아이콘에 `PlanetIconAnimation` 동작을 graphics layer 변환으로 적용한다.
 *
 * 장식 모션이 켜져 있고 [active] 이며 화면이 RESUMED 일 때만 움직인다.
 */
@Composable
internal fun Modifier.planetLabelIconMotion(
    animation: PlanetIconAnimation?,
    active: Boolean,
): Modifier {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState = lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val platformEnabled = rememberDecorativeMotionEnabled()
    // Motion needs platform decorative motion, active and a RESUMED lifecycle; leaving RESUMED
    // flips enabled, which cancels and restarts the effect.
    val enabled = platformEnabled && active && lifecycleState.value == Lifecycle.State.RESUMED
    // Keyed like the effect, so a new animation or a change of enabled resets the icon to a
    // default-constructed PlanetIconFrame.
    val animationFrame = remember(animation, enabled) {
        mutableStateOf(PlanetIconFrame())
    }

    LaunchedEffect(animation, enabled) {
        if (!enabled) return@LaunchedEffect
        val definition = animation ?: return@LaunchedEffect
        // The delay applies once per launch, not per repeat; toLong truncates any fraction of a
        // millisecond.
        delay(definition.initialDelayMs.toLong())
        // 직전 프레임 시각. 다음 segment 는 새 프레임을 기다리지 않고 이 시각에서 시작한다.
        var lastFrameNanos: Long? = null
        while (isActive) {
            // 모든 step 이 현재 프레임과 같으면 움직일 것이 없다.
            if (definition.steps.all { step ->
                    step.scale == animationFrame.value.scale &&
                        step.rotationDegrees == animationFrame.value.rotation &&
                        step.opacity == animationFrame.value.opacity
                }
            ) {
                // Exact Double equality; an empty steps list also lands here, because all is true
                // on an empty list.
                return@LaunchedEffect
            }
            // Records whether any segment waited on frames this cycle, which decides how the loop
            // paces a repeat.
            var suspended = false
            for (segment in definition.steps) {
                val startFrame = animationFrame.value
                val springDuration =
                    maxOf(
                        springDurationSeconds(
                            startFrame.scale,
                            segment.scale,
                            definition,
                        ),
                        springDurationSeconds(
                            startFrame.rotation,
                            segment.rotationDegrees,
                            definition,
                        ),
                    )
                val opacityDuration =
                    if (startFrame.opacity == segment.opacity) {
                        0.0
                    } else {
                        segment.durationMs / 1_000.0
                    }
                // A segment lasts until its slowest channel arrives, e.g. a 0.4 s spring with a
                // 600 ms opacity change runs 0.6 s.
                val segmentDuration = maxOf(springDuration, opacityDuration)
                if (segmentDuration > 0.0) {
                    // Reusing the previous segment's last frame time chains segments without
                    // spending an extra frame; otherwise one frame is consumed to set the start.
                    val start = lastFrameNanos ?: withFrameNanos { it }
                    suspended = true
                    while (true) {
                        // Stored so the next segment can start from this frame's time.
                        val elapsedSeconds = withFrameNanos { frameNanos ->
                            lastFrameNanos = frameNanos
                            (frameNanos - start) / 1_000_000_000.0
                        }
                        val springDamping = definition.springDampingRatio
                        val springStiffness = definition.springStiffness
                        val springProgress =
                            if (elapsedSeconds <= 0.0) {
                                0.0
                            } else {
                                // damping 과 stiffness 로 정의된 2차 스프링을 시간으로 평가한다.
                                val beta = sqrt(springStiffness) * elapsedSeconds
                                when {
                                    // Near-critical ratios take the critical formula, since the
                                    // other branches would divide by a zero dampedNatural or
                                    // separation.
                                    abs(springDamping - 1.0) < 1e-8 ->
                                        1.0 - (1.0 + beta) * exp(-beta)
                                    // Underdamped progress can pass 1, so scale and rotation
                                    // overshoot the target before settling.
                                    springDamping < 1.0 -> {
                                        val dampedNatural = sqrt(1.0 - springDamping * springDamping)
                                        val damping = exp(-springDamping * beta)
                                        val dampedTime = beta * dampedNatural
                                        1.0 - damping *
                                            (cos(dampedTime) + (springDamping / dampedNatural) * sin(dampedTime))
                                    }
                                    else -> {
                                        // The two real roots of the overdamped case; at beta 0 the
                                        // expression gives exactly 0.
                                        val separation = sqrt(springDamping * springDamping - 1.0)
                                        val slow = -springDamping + separation
                                        val fast = -springDamping - separation
                                        1.0 - (fast * exp(slow * beta) - slow * exp(fast * beta)) /
                                            (fast - slow)
                                    }
                                }
                            }
                        val opacityProgress =
                            (elapsedSeconds * 1_000.0 / segment.durationMs).coerceIn(0.0, 1.0)
                        // Interpolates from the segment's start frame, not from the previous
                        // frame, so slow frames skip ahead without drift.
                        animationFrame.value =
                            PlanetIconFrame(
                                scale = startFrame.scale + (segment.scale - startFrame.scale) * springProgress,
                                rotation = startFrame.rotation + (segment.rotationDegrees - startFrame.rotation) * springProgress,
                                opacity = startFrame.opacity + (segment.opacity - startFrame.opacity) * opacityProgress,
                            )
                        // The last interpolated frame can still miss the target, which is why the
                        // step's values are written once more after the loop.
                        if (elapsedSeconds >= segmentDuration) break
                    }
                }
                // 느린 프레임 간격에서도 서버 관점의 segment 종료 상태를 정확히 맞춘다.
                animationFrame.value =
                    PlanetIconFrame(
                        scale = segment.scale,
                        rotation = segment.rotationDegrees,
                        opacity = segment.opacity,
                    )
            }
            // After the delay the old frame time is cleared; otherwise the next segment's elapsed
            // time would include the delay and its first frame would jump near the end.
            if (definition.repeatDelayMs > 0.0) {
                delay(definition.repeatDelayMs.toLong())
                lastFrameNanos = null
            } else if (!suspended) {
                // No segment waited for a frame this cycle, so wait for one here before repeating.
                lastFrameNanos = withFrameNanos { it }
            }
        }
    }

    // Reading the state inside the layer block applies each new frame to the layer.
    return graphicsLayer {
        // Scale is uniform on both axes.
        scaleX = animationFrame.value.scale.toFloat()
        scaleY = animationFrame.value.scale.toFloat()
        rotationZ = animationFrame.value.rotation.toFloat()
        alpha = animationFrame.value.opacity.toFloat()
    }
}
