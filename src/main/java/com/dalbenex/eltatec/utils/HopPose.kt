package com.dalbenex.eltatec.utils

/** The 16 values of a pose. */
data class HopPose(
    val spin: Double = 0.0,
    val squash: Double = 1.0,
    val body: Double = 0.0,
    val gaze: Double = 1.0,
    val lean: Double = 0.0,
    val head: Double = 0.0,
    val rs: Double = 0.0, val re: Double = 0.0,
    val ls: Double = 0.0, val le: Double = 0.0,
    val rh: Double = 0.0, val rk: Double = 0.0, val ra: Double = 0.0,
    val lh: Double = 0.0, val lk: Double = 0.0, val la: Double = 0.0,
) {
    /**
     * Keep this order the same as the constructor's, because lerp rebuilds the pose by passing
     * these indices back positionally.
     */
    fun toArray() = doubleArrayOf(spin, squash, body, gaze, lean, head,
                                  rs, re, ls, le, rh, rk, ra, lh, lk, la)

    /** Linearly interpolates every value towards [other] by [t]. */
    fun lerp(other: HopPose, t: Double): HopPose {
        val earlier = toArray()
        val later = other.toArray()
        // t = 0 gives this pose and t = 1 gives other; t outside 0..1 extrapolates. For example,
        // squash 1.0 towards 0.5 at t = 0.5 gives 0.75.
        val blended = DoubleArray(16) { i -> earlier[i] + (later[i] - earlier[i]) * t }
        return HopPose(blended[0], blended[1], blended[2], blended[3], blended[4], blended[5],
                       blended[6], blended[7], blended[8], blended[9], blended[10],
                       blended[11], blended[12], blended[13], blended[14], blended[15])
    }

    /** The pose mirrored left to right: sides swap and angles are negated. */
    val mirrored: HopPose get() = copy(
        spin = -spin, gaze = -gaze, lean = -lean, head = -head,
        rs = -ls, re = -le, ls = -rs, le = -re,
        rh = -lh, rk = -lk, ra = -la, lh = -rh, lk = -rk, la = -ra,
    )

    /** Sets each ankle to its knee minus its hip. */
    fun withKneeOffsets() = copy(ra = rk - rh, la = lk - lh)

    /** Sets the left arm to the negated angles of the right arm. */
    fun withOpposedArms(armangle: Double, secondSegment: Double) =
        copy(rs = armangle, re = secondSegment, ls = -armangle, le = -secondSegment)

    /**
     * Unlike withOpposedArms, both arms get the same, un-negated angles.
     */
    fun withArms(armangle: Double, secondSegment: Double) =
        copy(rs = armangle, re = secondSegment, ls = armangle, le = secondSegment)

    /**
     * Spreads the hips symmetrically and zeroes both knees; the ankles keep their values.
     */
    fun withHipSpread(hipspread: Double) =
        copy(rh = hipspread, rk = 0.0, lh = -hipspread, lk = -0.0)
}
