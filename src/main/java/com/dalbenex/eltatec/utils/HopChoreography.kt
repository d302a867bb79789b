package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset

/** Where every character stands while hopping. */
internal class HopChoreography(letters: List<HopLetter>, val letterHeight: Double, totalDuration: Double) {

    /** One hop between two letter slots (`from` null = from the entrance offset). */
    data class Hop(val from: Int?, val to: Int, val crouch: Double, val takeoff: Double,
                   val landing: Double, val height: Double)

    /** A character as drawn: where its foot is, its pose, how much it grows and how opaque it is. */
    data class Actor(val foot: Offset, val pose: HopPose, val grow: Double = 1.0,
                     val opacity: Double = 1.0)

    val startFoot: Offset
    val hops: List<Hop>
    val taDaStart: Double
    val danceEnd: Double
    val bellyEnd: Double
    val finale: Double

    init {
        // letters must not be empty, because last() throws on an empty list. n is the index of the
        // last letter.
        val n = letters.size - 1
        startFoot = Offset(
            (letters.last().glyph.rect.right + 0.75 * letterHeight).toFloat(),
            letters.last().foot.y,
        )
        val segment = totalDuration / HoppingEffect.sumSegments(n + 1)
        val first = 0.45 * segment

        // Hops run from the last letter back to the first; the final one is the big leap.
        val hops = ArrayList<Hop>()
        var prev = first
        // With segment 1, the first hop crouches at 0.45, takes off at 0.71 and lands at 1.23. The
        // next hop crouches at 1.45.
        for (t in 0..n) {
            val to = n - t
            // A single letter never leaps; its only hop is an ordinary one.
            val leap = to == 0 && n > 0
            val from = if (t != 0) prev + 0.22 * segment else prev
            val takeoff = from + (if (leap) 0.80 else 0.26) * segment
            val landing = takeoff + (if (leap) 0.95 else 0.52) * segment
            hops.add(Hop(
                if (t == 0) null else to + 1, to,
                crouch = from, takeoff = takeoff, landing = landing,
                height = letterHeight * (if (leap) 1.10 else 0.70)))
            prev = landing
        }
        this.hops = hops

        // The bow waits 0.22 segment after the last landing, and 1.30 segments pass before the
        // leap crouch.
        taDaStart = prev + 0.22 * segment
        danceEnd = taDaStart + 1.30 * segment
        bellyEnd = danceEnd + 0.26 * segment
        finale = bellyEnd + 0.70 * segment
    }

    /** The offset of a character's foot on letter t, or the entrance when t is null. */
    fun footAt(
        letters: List<HopLetter>,
        settle: List<Double>,
        t: Int?,
    ): Offset = if (t != null) {
            val foot = letters[t].foot
            // settle is indexed like letters. The foot rests at settle[t] plus the letter's foot y
            // minus its height.
            Offset(foot.x, (settle[t] + (foot.y - letters[t].height)).toFloat())
        } else {
            startFoot
        }
}
