package com.dalbenex.eltatec.utils

/**
 * The hop keyframe poses and the blend between them.
 * */
object HopPoses {
    /**
     * Lazy, so the standing figure is built on first access rather than when HopPoses is
     * initialised: the top of its head, 0.21 above the head point.
     */
    val standingHeight: Double by lazy { HopFigure(stand).head.second + 0.21 }

    val stand = HopPose(
        gaze = 1.0,
        rs = -0.05, re = 0.2,
        ls = 0.08,  le = 0.25,
    ).mirrored

    val crouch = HopPose(
        lean = 0.55, spin = 0.0, gaze = 1.0,
        rh = 1.05, rk = 2.0,
        lh = 0.95, lk = 1.9,
    ).withKneeOffsets().withArms(-0.9, 0.35).mirrored

    private val bend = HopPose(
        lean = 0.2,
        rh = -0.15, rk = 0.1, ra = -0.5,
        lh = -0.35, lk = 0.35, la = -0.5,
    ).withArms(2.7, 0.1).mirrored

    private val sink = HopPose(
        lean = 0.3,
        rh = 1.4, rk = 2.0,
        lh = 1.2, lk = 1.8,
    ).withArms(1.3, 0.6).mirrored

    private val rise = HopPose(
        lean = 0.15,
        rh = 0.35, rk = 0.35,
        lh = 0.15, lk = 0.25,
    ).withArms(1.9, 0.2).mirrored

    val land = HopPose(
        lean = 0.4,
        rh = 0.8, rk = 1.5,
        lh = 0.7, lk = 1.4,
    ).withKneeOffsets().withArms(1.0, 0.4).mirrored

    /**
     * Each later arm and hip call replaces the earlier one's values, so only 2.4, -0.3 and 0.18
     * remain.
     */
    val taDa = HopPose(body = 1.0, gaze = 0.0)
        .withOpposedArms(0.1, -0.12).withHipSpread(0.05)
        .withOpposedArms(2.4, -0.3).withHipSpread(0.18).copy(head = -0.18)

    /** Blends bend into sink, then sink into rise, as [progress] goes from 0.0 to 1.0. */
    fun poseAt(progress: Double): HopPose = when {
        // Each half is rescaled to 0..1 before smoothstep. For example, progress 0.7 gives (0.7 -
        // 0.45) / 0.55 ≈ 0.45.
        progress < 0.45 -> bend.lerp(sink, smoothstep(progress / 0.45))
        else -> sink.lerp(rise, smoothstep((progress - 0.45) / 0.55))
    }
}
