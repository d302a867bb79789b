/*
 * Resolves which animation clip plays and how far through it, then blends material colours between
 * neighbouring frames. resolveAnimation turns a CharacterClock and a time into a
 * CharacterAnimation, and sampleMaterialColors reads that result, so its clip index must come from
 * this asset's clips.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import kotlin.math.max

data class CharacterAsset(
    val vertexCount: Int,
    val indices: IntArray,
    val colors: FloatArray,
    val uvs: FloatArray,
    val submeshes: List<CharacterSubmesh>,
    val images: List<CharacterImage>,
    val poses: ShortArray,
    val clips: List<CharacterClip>,
    val materialCount: Int,
    val materialColors: FloatArray,
    val hasMaterialAnimation: Boolean,
    val widthRatio: Float,
) {
    /**
     * Tries the action's aliases, then the idle aliases, then clip 0. E.g. "fly" with clips [walk,
     * stand] has no match, so it falls back to "stand" at index 1.
     */
    fun clipIndexFor(action: String): Int =
        findClipIndex(aliasesFor(action)).takeIf { it >= 0 }
            ?: findClipIndex(aliasesFor("idle")).takeIf { it >= 0 }
            ?: 0

    private fun findClipIndex(names: List<String>): Int =
        clips.indexOfFirst { clip ->
            names.any { name -> clip.name.equals(name, ignoreCase = true) }
        }

    // Clip names accepted for each action.
    private fun aliasesFor(action: String): List<String> =
        when (action) {
            "attack" -> listOf("attack", "bite", "punch")
            "run" -> listOf("run", "sprint")
            "idle" -> listOf("idle", "stand", "breath", "regular")
            "walk" -> listOf("shamble", "walk")
            else -> listOf(action)
        }

    fun resolveAnimation(clock: CharacterClock, time: Double): CharacterAnimation {
        val clipIndex = if (clock.named) {
            clips.indexOfFirst { it.name.equals(clock.clip, ignoreCase = true) }
                .takeIf { it >= 0 } ?: clipIndexFor(clock.fallback)
        } else {
            clipIndexFor(clock.clip)
        }
        val clip = clips[clipIndex]
        // Elapsed time since the anchor is scaled by rate, shifted by offset and divided by the
        // duration, which is floored at 0.001. E.g. anchor 10, time 12, rate 1, offset 0 and
        // duration 4 give 0.5.
        val rawPhase = (clock.offset + (time - clock.anchor) * clock.rate) / max(clip.duration.toDouble(), 0.001)
        // Looping wraps negatives too, so -0.25 becomes 0.75. Otherwise the phase clamps to the
        // last frame's start, (frames-1)/frames, which is 0.75 for 4 frames.
        val phase = if (clock.loops) {
            ((rawPhase % 1.0) + 1.0) % 1.0
        } else {
            rawPhase.coerceIn(0.0, max(0, clip.frames - 1).toDouble() / max(1, clip.frames))
        }
        return CharacterAnimation(clip = clipIndex, phase = phase.toFloat())
    }

    /**
     * Each frame stores four values per material, starting at clip.start. Any slot past the array
     * reads as 1. E.g. phase 0.3 over 5 frames gives position 1.5, blending frames 1 and 2 half
     * and half; the last frame blends toward frame 0.
     */
    fun sampleMaterialColors(animation: CharacterAnimation): FloatArray {
        val clip = clips[animation.clip]
        val position = animation.phase.toDouble() * clip.frames
        val first = position.toInt().coerceIn(0, clip.frames - 1)
        val second = (first + 1) % clip.frames
        val amount = (position - position.toInt()).toFloat()
        val stride = materialCount * 4
        return FloatArray(stride) { slot ->
            val before = materialColors.getOrElse((clip.start + first) * stride + slot) { 1f }
            val after = materialColors.getOrElse((clip.start + second) * stride + slot) { 1f }
            before + (after - before) * amount
        }
    }

    companion object
}
