/*
 * Draws a vector icon that can loop a decorative symbol motion (bounce, breathe, wiggle or pulse)
 * while it is active. FcSymbolIcon draws a plain Icon when there is no usable animation. Otherwise
 * it can split the vector into one image per path and stack them in a Box, each driven by
 * symbolMotion with its index as the layer. symbolMotion keeps scale, rotation and opacity
 * Animatables and runs a loop only while the element is active, decorative motion is allowed, the
 * lifecycle is RESUMED and the animation is valid, then applies the values in a graphicsLayer.
 * animationDelayMillis sets both the staggered first wait and the pause between cycles.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.rememberDecorativeMotionEnabled
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * When brush is set, the icon is still tinted with color, but the brush is painted over it with
 * SrcAtop, so the gradient shows only inside the icon's shape.
 */
@Composable
@JvmName("FcSymbolIcon_1YH7lEI")
fun FcSymbolIcon(
    image: ImageVector,
    animation: FcSymbolAnimation?,
    active: Boolean,
    identity: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    oneByOne: Boolean = false,
    /** 아이콘 자체를 그러데이션으로 칠한다. */
    brush: Brush? = null
) {
    // An invalid animation is treated the same as none and falls through to the static path.
    val motionOrNull =
        if (animation != null && animation.isValid()) animation else null
    if (motionOrNull == null) {
        // The static path has no Box, no split parts and no motion state.
        Icon(
            imageVector = image,
            contentDescription = null,
            modifier =
                if (brush != null) {
                    // Offscreen compositing makes SrcAtop blend against this layer's own pixels
                    // only, so the brush fills the glyph instead of whatever is drawn behind it.
                    modifier
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent { drawContent(); drawRect(brush, blendMode = BlendMode.SrcAtop) }
                } else {
                    modifier
                },
            tint = color
        )
        return
    }
    // oneByOne: 경로 단위로 분리 — 중첩된 그룹 안의 경로도 전부 펼친다
    val parts =
        remember(image, oneByOne) {
            if (!oneByOne) return@remember listOf(image)
            val paths = ArrayList<VectorPath>()
            // Walks the tree depth first, collecting paths in drawing order, including those
            // inside nested groups.
            fun collect(group: VectorGroup) {
                for (node in group) {
                    when (node) {
                        is VectorPath -> paths.add(node)
                        is VectorGroup -> collect(node)
                    }
                }
            }
            collect(image.root)
            // With zero or one path there is nothing to stagger, so the original image is used
            // unchanged.
            if (paths.size <= 1) return@remember listOf(image)
            // Each path gets a copy of the full group tree that keeps only that path. For example,
            // three paths give three ImageVectors that share a viewport, so they line up exactly
            // when stacked.
            paths.mapIndexed { index, keep ->
                ImageVector
                    .Builder(
                        name = "${image.name}-$index",
                        defaultWidth = image.defaultWidth,
                        defaultHeight = image.defaultHeight,
                        viewportWidth = image.viewportWidth,
                        viewportHeight = image.viewportHeight,
                        tintColor = image.tintColor,
                        tintBlendMode = image.tintBlendMode,
                        autoMirror = image.autoMirror
                    ).apply {
                        // Every group is copied with its transforms and clip path so the kept path
                        // lands where it did in the original, even when other groups end up empty.
                        fun copyGroup(group: VectorGroup) {
                            addGroup(
                                name = group.name,
                                rotate = group.rotation,
                                pivotX = group.pivotX,
                                pivotY = group.pivotY,
                                scaleX = group.scaleX,
                                scaleY = group.scaleY,
                                translationX = group.translationX,
                                translationY = group.translationY,
                                clipPathData = group.clipPathData
                            )
                            for (node in group) {
                                when (node) {
                                    is VectorPath -> if (node === keep) {
                                        addPath(
                                            pathData = node.pathData,
                                            pathFillType = node.pathFillType,
                                            name = node.name,
                                            fill = node.fill,
                                            fillAlpha = node.fillAlpha,
                                            stroke = node.stroke,
                                            strokeAlpha = node.strokeAlpha,
                                            strokeLineWidth = node.strokeLineWidth,
                                            strokeLineCap = node.strokeLineCap,
                                            strokeLineJoin = node.strokeLineJoin,
                                            strokeLineMiter = node.strokeLineMiter,
                                            trimPathStart = node.trimPathStart,
                                            trimPathEnd = node.trimPathEnd,
                                            trimPathOffset = node.trimPathOffset
                                        )
                                    }
                                    is VectorGroup -> copyGroup(node)
                                }
                            }
                            // Closes the group opened by addGroup above, so later siblings attach
                            // to the right parent.
                            clearGroup()
                        }
                        copyGroup(image.root)
                    }.build()
            }
        }
    // The minimum size comes from the image's default size, so the matchParentSize children still
    // get the icon's size when the caller's modifier sets none.
    Box(
        modifier =
            modifier.defaultMinSize(
                minWidth = image.defaultWidth,
                minHeight = image.defaultHeight
            )
    ) {
        // 조각마다 index를 layer로 넘겨, 첫 재생 시작이 조각별로 조금씩 어긋나게 한다
        key(oneByOne) {
            // Every part fills the same Box and overlaps the others exactly. Because of
            // key(oneByOne), switching modes recreates the children along with their motion state.
            parts.forEachIndexed { index, part ->
                Icon(
                    imageVector = part,
                    contentDescription = null,
                    modifier =
                        symbolMotion(
                                Modifier.matchParentSize(),
                                motionOrNull,
                                active,
                                identity,
                                index
                            )
                            .let {
                                // The brush is applied to each part, so a moving piece carries its
                                // own gradient with it.
                                if (brush != null) {
                                    it.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                        .drawWithContent {
                                            drawContent()
                                            drawRect(brush, blendMode = BlendMode.SrcAtop)
                                        }
                                } else {
                                    it
                                }
                            },
                    tint = color
                )
            }
        }
    }
}

/**
 * 심볼 모션 대기 시간(ms). 속도 보정(/speed) 포함.
 * - active(첫 재생 전): 2000ms + identity 해시에 따른 0~1000ms + layer마다 82.5ms.
 * - 그 외(재생 사이): Periodic 반복이면 2000ms, 아니면 0.
 */
fun animationDelayMillis(animation: FcSymbolAnimation, active: Boolean, seedHash: Int, layer: Int): Long {
    // This is the pause between cycles for Periodic repeat.
    var delayMillis = 2000.0
    // The caller passes active = true only for the wait before the first cycle.
    if (active) {
        // Masking the sign bit makes the hash non-negative, so the remainder is 0..1000. For
        // example, layer 2 with remainder 500 gives 165 + 2500 = 2665 ms, which becomes 1332.5 ms
        // at speed 2 before FcMotion.scaleMillisToBpm.
        delayMillis = layer * 82.5 + ((seedHash.toLong() and 0x7FFFFFFFL) % 1001 + 2000.0)
    } else if (animation.repeatMode != FcSymbolRepeat.Periodic) {
        // Without Periodic repeat, the next cycle starts immediately.
        delayMillis = 0.0
    }
    // Scales by speed before the BPM conversion, and toLong drops any fraction.
    return FcMotion.scaleMillisToBpm(delayMillis / animation.speed).toLong()
}

/**
 * Gives a single element the same motion with layer 0, so it gets no per-layer offset.
 */
@Composable
fun Modifier.fcSymbolEffect(
    animation: FcSymbolAnimation?,
    active: Boolean,
    identity: String
): Modifier = symbolMotion(this, animation, active, identity, layer = 0)

@Composable
private fun symbolMotion(
    modifier: Modifier,
    animation: FcSymbolAnimation?,
    active: Boolean,
    identity: String,
    layer: Int
): Modifier {
    // Collecting the lifecycle state means leaving RESUMED flips enabled, which cancels the
    // running loop.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val motionPolicyAllowed = rememberDecorativeMotionEnabled()
    val resumed = lifecycleState == Lifecycle.State.RESUMED
    val enabled = active && motionPolicyAllowed && resumed && animation != null && animation.isValid()
    // These share the effect's keys, so when enabled turns false the values are replaced at rest
    // (scale 1, rotation 0, opacity 1) instead of freezing mid-animation.
    val scale = remember(animation, enabled, identity, layer) { Animatable(1f) }
    val rotation = remember(animation, enabled, identity, layer) { Animatable(0f) }
    val opacity = remember(animation, enabled, identity, layer) { Animatable(1f) }
    // Any key change cancels the loop and restarts it from the staggered first wait.
    LaunchedEffect(animation, enabled, identity, layer) {
        // When disabled, nothing animates and the layer shows the rest values.
        if (!enabled || animation == null) return@LaunchedEffect
        // 모션 토큰 — 속도 배율만 얹는다
        val motion = FcMotion
        // Token durations are divided by speed, rounded, and kept at least 1 ms. For a token of
        // 300 at speed 2 this gives 150.
        val fast =
            (motion.smallMovementDurationMillis / animation.speed)
                .roundToInt()
                .coerceAtLeast(1)
        val medium =
            (motion.mediumMovementDurationMillis / animation.speed)
                .roundToInt()
                .coerceAtLeast(1)
        // Bounce and Wiggle use the fast springs and Breathe uses the medium one. The opacity
        // tween uses Movement.Medium.baseMillis / speed without rounding.
        val bounceSpring =
            motion.springSpecMediumDefault<Float>(fast, FcMotion.Bounce.Bouncy)
        val gentleSpring =
            motion.springSpecMediumDefault<Float>(fast, FcMotion.Bounce.Gentle)
        val breathing =
            motion.springSpecMediumDefault<Float>(medium)
        val optical =
            motion.tweenSpecFromMillis<Float>(
                FcMotion.Movement.Medium.baseMillis /
                    animation.speed
            )
        // Seeding with the identity hash spreads the first start of different icons across a 0 to
        // 1000 ms window.
        delay(animationDelayMillis(animation, active = true, seedHash = identity.hashCode(), layer = layer))
        // Each animateTo suspends until it finishes, so the steps of one effect run in order and
        // the loop stops when the effect is cancelled.
        while (isActive) {
            when (animation.effect) {
                FcSymbolEffect.Bounce -> {
                    // Shrinks to 85% and springs back to full size.
                    scale.animateTo(0.85f, bounceSpring)
                    scale.animateTo(1f, bounceSpring)
                }
                FcSymbolEffect.Breathe -> {
                    // 크기와 명도를 함께 바꿨다가 되돌린다
                    coroutineScope {
                        launch { scale.animateTo(1.10f, breathing) }
                        launch { opacity.animateTo(0.75f, optical) }
                    }
                    coroutineScope {
                        launch { scale.animateTo(1f, breathing) }
                        launch { opacity.animateTo(1f, optical) }
                    }
                }
                FcSymbolEffect.Wiggle -> {
                    // Swings from -10 to 10 degrees and settles at 0.
                    rotation.animateTo(-10f, gentleSpring)
                    rotation.animateTo(10f, gentleSpring)
                    rotation.animateTo(0f, gentleSpring)
                }
                FcSymbolEffect.Pulse -> {
                    // Fades to 40% opacity and back.
                    opacity.animateTo(0.4f, optical)
                    opacity.animateTo(1f, optical)
                }
            }
            // The wait between cycles ignores identity and layer, so parts that were staggered at
            // the start keep their offset from one another.
            delay(animationDelayMillis(animation, active = false, seedHash = 0, layer = 0))
        }
    }
    // The values are read inside the layer block, so animation frames update the layer without
    // recomposing.
    return modifier.graphicsLayer {
        scaleX = scale.value
        scaleY = scale.value
        alpha = opacity.value
        // Rotation is applied only for Wiggle.
        if (animation?.effect == FcSymbolEffect.Wiggle) {
            // The swing direction is mirrored in right-to-left layouts.
            val wiggleSign = if (rtl) -1f else 1f
            rotationZ = rotation.value * wiggleSign
        }
    }
}
