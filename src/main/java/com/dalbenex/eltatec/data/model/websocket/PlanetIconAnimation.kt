/*
 * Holds an icon animation payload decoded by PlanetIconAnimationAdapter and decides whether it may
 * play. playable returns the object only for version 2 data whose effect equals the trimmed icon
 * effect and whose speed, scope, repeat mode and direction all fall in fixed allowed sets.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.io.Serializable

/**
 * 行星图标动效。
 */
@JsonAdapter(PlanetIconAnimationAdapter::class)
data class PlanetIconAnimation(
    val version: Int,
    val effect: String,
    val repeatMode: String,
    val repeatDelayMs: Double,
    val initialDelayMs: Double,
    val springBounce: Double,
    val springDampingRatio: Double,
    val springStiffness: Double,
    val steps: List<Step>,
    val speed: Double = 0.0,
    val direction: String = "",
    val scope: String = "",
) : Serializable {
    data class Step(
        val durationMs: Double,
        val scale: Double,
        val rotationDegrees: Double,
        val opacity: Double,
    ) : Serializable

    /**
     * 仅当版本为 2、效果与 [iconEffect] 一致且各字段均受支持时返回自身，否则返回 null。
     */
    fun playable(iconEffect: String?): PlanetIconAnimation? {
        // A null iconEffect never matches, because effect is a non-null String, so it always
        // yields null.
        if (version != 2 || effect != iconEffect?.trim() || !isClientSchemaKnown) return null
        return this
    }

    /**
     * NaN and infinite values fail, as does anything outside the range: 4.0 passes, while 4.1 or
     * the 0.0 default fails.
     */
    private val isFiniteSpeed: Boolean
        get() = !speed.isNaN() && !speed.isInfinite() && speed in 0.25..4.0
    private val isClientSchemaKnown: Boolean
        get() {
            if (effect !in setOf("bounce", "wiggle", "pulse", "breathe")) return false
            if (!isFiniteSpeed || scope !in setOf("wholeSymbol", "byLayer")) return false
            if (repeatMode !in setOf("continuous", "periodic")) return false
            // bounce allows only up or down, wiggle allows eight directions, and pulse or breathe
            // allow only "default", so the empty default direction always fails.
            val allowedDirections =
                when (effect) {
                    "bounce" -> setOf("up", "down")
                    "wiggle" -> setOf("up", "down", "left", "right", "forward", "backward", "clockwise", "counterClockwise")
                    else -> setOf("default")
                }
            return direction in allowedDirections
        }
}
