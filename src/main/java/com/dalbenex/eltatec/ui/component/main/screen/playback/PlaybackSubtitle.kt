package com.dalbenex.eltatec.ui.component.main.screen.playback

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

/**
 * Clock text for playback: the timeline's real time rounded down to
 * [clockStep] seconds, or [summary] once the timeline has ended.
 */
class PlaybackSubtitle(
    val timeline: PlaybackTimeline?,
    val summary: String,
    private val locale: Locale,
    private val pattern: String,
) {
    data class Glyph(val text: String, val previous: String?, val elapsed: Double)

    /** Clock step in seconds: the first step at or above 0.4 of the real-to-follow duration ratio. */
    val clockStep = with(timeline) {
        /**
         * For example, 7200 s real over 20 s of playback gives 360 × 0.4 = 144, so the step is 300
         * s. No timeline gives 0, so 60 s.
         */
        this?.let { it.activeRealDuration / it.followDuration * 0.4 } ?: 0.0
    }.let { threshold -> listOf(60, 300, 900, 1800, 3600).firstOrNull { it >= threshold } ?: 3600 }

    fun clockText(time: Double): String = timeline?.let {
        if (time >= it.duration) summary
        else {
            val real = it.timeAt(time.coerceAtLeast(0.0))
            // The local offset is added before rounding and removed after, so buckets fall on
            // local boundaries. At +05:30 with a 3600 s step, UTC rounding would land on half
            // hours.
            val offset = timeZone.getOffset(real)
            val bucket = clockStep * 1000L
            formatter.format(Date(floor((real + offset) / bucket.toDouble()).toLong() * bucket - offset))
        }
    } ?: summary

    /** Splits the clock text at [cutoff] into glyphs; a glyph that differs
     *  from 0.3 s earlier is bisected (14 steps) to find when it changed. */
    fun buildGlyphs(cutoff: Double): ArrayList<Glyph> {
        // Per-call cache: the bisection asks for the same instants many times.
        val cache = HashMap<Double, List<String>>()

        fun cached(time: Double): List<String> {
            return cache.getOrPut(time) {
                val out = ArrayList<String>()
                // Split by code point so a surrogate pair stays one glyph.
                clockText(time).codePoints().forEach { out.add(String(Character.toChars(it))) }
                out
            }
        }
        val current = cached(cutoff)
        val pastTime = Math.max(0.0, cutoff - 0.3)
        val past = cached(pastTime)
        return current.mapIndexedTo(ArrayList<Glyph>(current.size)) { index, text ->
            val keyText = past.getOrNull(index) ?: ""
            // pastTime reaches cutoff only when cutoff ≤ 0. An unchanged column reports the full
            // 0.3 s window as elapsed.
            if (pastTime >= cutoff || keyText == text) Glyph(text, null, 0.3)
            else {
                // Bisect to the instant this column changed to its current text.
                var lo = pastTime
                var hi = cutoff
                repeat(14) {
                    val middle = (lo + hi) / 2
                    if ((cached(middle).getOrNull(index) ?: "") == text) hi = middle else lo = middle
                }
                // 14 halvings of 0.3 s narrow the change to about 18 µs. Sampling just before hi
                // yields the old text.
                val tick = Math.max(0.0, hi - 0.0001)
                Glyph(text, cached(tick).getOrNull(index) ?: "", cutoff - hi)
            }
        }
    }

    /**
     * These initialise after clockStep, so clockText must not run from an earlier initializer.
     */
    private val timeZone = TimeZone.getDefault()
    val summaryStart = timeline?.duration ?: 0.0
    private val formatter = SimpleDateFormat(pattern, locale).also { it.timeZone = timeZone }
}
