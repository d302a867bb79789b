/*
 * Turns a shared tempo into animation durations and Compose animation specs. Base durations are
 * written as milliseconds at 90 BPM, and scaleMillisToBpm multiplies them by 90 / beatsPerMinute,
 * so a faster tempo shortens every duration. Movement supplies three base durations, and Bounce
 * supplies three damping ratios. Tween builders use linear easing, while spring builders convert a
 * duration into a stiffness. Durations are read from the tempo when a spec is built, so an
 * existing spec keeps the tempo from that moment.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlin.math.PI
import kotlin.math.roundToInt

/** Motion tokens for the Friends Cafe Compose UI. All durations are derived from [beatsPerMinute]. */
object FcMotion {

    /**
     * Current tempo driving all animation durations. Values outside the 60–135 range are ignored.
     */
    @Volatile
    var beatsPerMinute: Double = 90.0
        set(value) {
            // A NaN, infinite or out-of-range value is dropped without error and the previous
            // tempo stays.
            if (value.isFinite() && value in 60.0..135.0) {
                field = value
            }
        }

    /** Animation semantics expressed in human terms rather than durations. */
    enum class Movement(val baseMillis: Double) {
        /**
         * Base 333.33 ms, which scales to 333 ms at 90 BPM and 250 ms at 120 BPM.
         */
        Small(60_000.0 / 180.0), // 1 beat @ 180 BPM
        Medium(60_000.0 / 90.0), // 1 beat @ 90 BPM
        Large(60_000.0 / 60.0) // 1 beat @ 60 BPM
    }

    /** Simple physics presets mapped to spring damping ratios. */
    enum class Bounce(val damping: Float) {
        /**
         * A damping ratio of 1 settles without overshoot, and the lower ratios overshoot more as
         * they fall.
         */
        None(damping = 1f),
        Gentle(damping = 0.85f),
        Bouncy(damping = 0.7f)
    }

    fun durationMillis(movement: Movement): Int = scaleMillisToBpm(movement.baseMillis)

    /**
     * The Float threshold is passed on as T? through an unchecked cast, and the default null
     * passes as null for any T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> springSpecWithDefaults(
            movement: Movement = Movement.Medium,
            bounce: Bounce = Bounce.None,
            visibilityThreshold: Float? = null,
    ): SpringSpec<T> =
            springSpecFromMillis(durationMillis(movement), bounce, visibilityThreshold as T?)

    /** springSpecWithDefaults under its short name. */
    fun <T> springSpec(movement: Movement = Movement.Medium, bounce: Bounce = Bounce.None): SpringSpec<T> =
            springSpecWithDefaults(movement, bounce)

    fun <T> springSpecFromMillis(
            millis: Int,
            bounce: Bounce,
            visibilityThreshold: T?
    ): SpringSpec<T> {
        val damping = bounce.damping
        // Durations below 1 ms are raised to 1 so the division below never divides by zero.
        val safeMillis = if (millis < 1) 1 else millis
        // Angular frequency of one cycle lasting the given time. For example, 667 ms gives omega ≈
        // 9.42 and a stiffness ≈ 88.7.
        val omega = 2.0 * PI / (safeMillis / 1000.0)
        val stiffness = (omega * omega).toFloat()
        return spring(
                dampingRatio = damping,
                stiffness = stiffness,
                visibilityThreshold = visibilityThreshold
        )
    }

    /**
     * The default millis is evaluated on each call, so it uses the tempo current at that call.
     */
    fun <T> springSpecMediumDefault(
            millis: Int = mediumMovementDurationMillis,
            bounce: Bounce = Bounce.None,
    ): SpringSpec<T> = springSpecFromMillis(millis, bounce, visibilityThreshold = null)

    fun <T> tweenSpec(movement: Movement, delayMillis: Int = 0): TweenSpec<T> {
        val scaledMillis = durationMillis(movement)
        return tween(
                durationMillis = scaledMillis,
                delayMillis = delayMillis,
                easing = LinearEasing
        )
    }

    /**
     * Takes a base value at 90 BPM and scales it, unlike the millis argument of
     * springSpecFromMillis, which is used as given.
     */
    fun <T> tweenSpecFromMillis(millis: Double): TweenSpec<T> {
        val scaledMillis = scaleMillisToBpm(millis)
        return tween(
                durationMillis = scaledMillis,
                delayMillis = 0,
                easing = LinearEasing
        )
    }

    fun <T> tweenSpecWithDefaults(
            movement: Movement = Movement.Small,
            delayMillis: Int = 0,
    ): TweenSpec<T> = tweenSpec(movement, delayMillis)

    fun scaleMillisToBpm(baseMillis: Double): Int {
        // For example, 1000 ms at 135 BPM gives 666.67, which rounds to 667. Negative base values
        // are clamped to 0.
        val scaled = (baseMillis * 90.0 / beatsPerMinute).roundToInt()
        return if (scaled < 0) 0 else scaled
    }

    val roundedBeatsPerMinute: Int
        get() = beatsPerMinute.roundToInt()

    val largeMovementDurationMillis: Int
        get() = durationMillis(Movement.Large)

    val mediumMovementDurationMillis: Int
        get() = durationMillis(Movement.Medium)

    val smallMovementDurationMillis: Int
        get() = durationMillis(Movement.Small)

    /**
     * The standard and emphasized durations both resolve to the medium movement.
     */
    val standardDurationMillis: Int
        get() = mediumMovementDurationMillis

    val emphasizedDurationMillis: Int
        get() = mediumMovementDurationMillis

    /**
     * The snappy and fast durations both resolve to the small movement.
     */
    val snappyDurationMillis: Int
        get() = smallMovementDurationMillis

    val fastDurationMillis: Int
        get() = smallMovementDurationMillis

    /** Grid cascade delay (20.6ms @ 90 BPM). */
    val gridCascadeDelayMillis: Int
        get() = scaleMillisToBpm(20.6)

    /** Cascade delay (82.5ms @ 90 BPM). */
    val cascadeDelayMillis: Int
        get() = scaleMillisToBpm(82.5)

    /** Standard gap between staged overlay elements (half cycle of small movement). */
    val stageSpacingMillis: Int
        get() = smallMovementDurationMillis / 2

    /** Planet radar ring timings. */
    val planetRadarDurationMillis: Int
        get() = scaleMillisToBpm(2_000.0)

    val planetRadarDelayMillis: Int
        get() = scaleMillisToBpm(400.0)

    /** Planet segmented ring and circular text rotation. */
    val planetSegmentedRingRotationDurationMillis: Int
        get() = scaleMillisToBpm(21_094.0)

    val planetCircularTextRotationDurationMillis: Int
        get() = scaleMillisToBpm(21_000.0)

    /** Ripple effect delay between cascading ripples. */
    val rippleDelayMillis: Int
        get() = scaleMillisToBpm(100.0)

    /**
     * Small movement with 0.7 damping, which gives about 333 ms at 90 BPM with visible overshoot.
     */
    fun <T> smallBouncySpringSpec(): SpringSpec<T> {
        return springSpecWithDefaults(
                movement = Movement.Small,
                bounce = Bounce.Bouncy
        )
    }
}
