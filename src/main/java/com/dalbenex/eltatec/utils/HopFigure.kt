package com.dalbenex.eltatec.utils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The skeleton of a single character in a given pose.
 *
 * Joints are built around the pelvis at the origin, rotated by the pose's
 * spin, then squashed and shifted so the lowest point rests on the ground.
 */
internal class HopFigure(pose: HopPose) {

    val spine: List<Pair<Double, Double>>           // from the pelvis up to the head
    val head: Pair<Double, Double>
    /** Head yaw in radians: 0 is face-on, ±π/2 is full profile. */
    val yaw: Double
    /** Head angle in radians: spin plus lean plus head tilt. */
    val headAngle: Double
    val redArm: List<Pair<Double, Double>>
    val blueArm: List<Pair<Double, Double>>
    val redLeg: List<Pair<Double, Double>>
    val blueLeg: List<Pair<Double, Double>>

    init {
        val lean = pose.lean
        val waist = scalePoint(pointOnCircle(lean), 0.31)
        val heart = addPoints(waist, scalePoint(pointOnCircle(lean), 0.31))
        val headDir = lean + pose.head
        var nose = addPoints(heart, scalePoint(pointOnCircle(headDir), 0.29))

        val shoulder = subtractPoints(heart, scalePoint(pointOnCircle(lean), 0.07))
        val backDir = Pair(cos(lean), -sin(lean))         // across the body
        val limbDir = Pair(cos(pose.lean), -sin(pose.lean))

        var spine = listOf(
            0.0 to 0.0, waist, heart,
            subtractPoints(nose, scalePoint(pointOnCircle(headDir), 0.21)))
        var red = buildArm(shoulder, backDir, pose, lean, side = 1.0,
                           angle = pose.rs, elbow = pose.re)
        var blue = buildArm(shoulder, backDir, pose, lean, side = -1.0,
                            angle = pose.ls, elbow = pose.le)
        var redLeg = buildLeg(limbDir, pose, side = 1.0, thigh = pose.rh,
                              knee = pose.rk, ankle = pose.ra)
        var blueLeg = buildLeg(limbDir, pose, side = -1.0, thigh = pose.lh,
                               knee = pose.lk, ankle = pose.la)

        // The rotation turns every joint about the pelvis at the origin and keeps bone lengths. It
        // runs before groundY, so the ground is found for the spun figure.
        if (pose.spin != 0.0) {
            val c = cos(pose.spin); val s = sin(pose.spin)
            fun r(p: Pair<Double, Double>) = rotate(c, s, p)
            spine = spine.map(::r); nose = r(nose)
            red = red.map(::r); blue = blue.map(::r)
            redLeg = redLeg.map(::r); blueLeg = blueLeg.map(::r)
        }

        val all = ArrayList<Pair<Double, Double>>().apply {
            addAll(spine); addAll(red); addAll(blue)
            addAll(redLeg); addAll(blueLeg)
        }
        // The head reaches 0.21 below its point, so the ground also clears the head when a spin
        // puts it lowest.
        val groundY = min(nose.second - 0.21, all.minOf { it.second })

        // Squash scales y by its factor and narrows x by its square root;
        // y is measured from the ground.
        val sx = 1.0 / sqrt(pose.squash); val sy = pose.squash
        fun place(p: Pair<Double, Double>) =
            Pair(p.first * sx, sy * (p.second - groundY))

        this.spine = spine.map(::place)
        val headPlaced = place(nose)
        this.head = headPlaced
        // gaze 1 gives a full profile and 0.5 a three-quarter turn.
        this.yaw = pose.gaze * PI / 2
        this.headAngle = pose.spin + headDir

        val redArm = red.map(::place)
        val blueArm = blue.map(::place)
        this.redArm = redArm
        this.blueArm = blueArm
        this.redLeg = redLeg.map(::place)
        this.blueLeg = blueLeg.map(::place)
    }

    companion object {
        /** Shoulder, shoulder joint, elbow and hand of one arm. */
        private fun buildArm(
            shoulder: Pair<Double, Double>, backDir: Pair<Double, Double>,
            pose: HopPose, lean: Double, side: Double, angle: Double, elbow: Double,
        ): List<Pair<Double, Double>> {
            val shoulderPos = subtractPoints(
                addPoints(shoulder, scalePoint(backDir, pose.body * 0.17 * side)),
                scalePoint(pointOnCircle(lean), pose.body * 0.05))
            // The arm angle is measured against the lean and the elbow angle against the upper
            // arm. The upper arm is 0.36 and the forearm 0.34.
            val upper = angle - lean
            val upperArm = 0.36
            val elbowPos = addPoints(shoulderPos, scalePoint(directionFromAngle(upper), upperArm))
            val handPos = addPoints(elbowPos,
                scalePoint(directionFromAngle(upper + elbow), 0.34))
            // The first point is the shoulder on the spine, so each drawn arm starts from the
            // body.
            return listOf(shoulder, shoulderPos, elbowPos, handPos)
        }

        private fun buildLeg(
            limbDir: Pair<Double, Double>, pose: HopPose, side: Double,
            thigh: Double, knee: Double, ankle: Double,
        ): List<Pair<Double, Double>> {
            val hip = subtractPoints(scalePoint(limbDir, pose.body * 0.09 * side),
                                     scalePoint(pointOnCircle(pose.lean), pose.body * 0.05))
            val thighLen = 0.48
            val kneePos = addPoints(hip, scalePoint(directionFromAngle(thigh), thighLen))
            // The knee angle is subtracted where the elbow's is added, so equal positive values
            // bend knee and elbow opposite ways.
            val shin = thigh - knee
            val anklePos = addPoints(kneePos,
                scalePoint(directionFromAngle(shin), 0.48))
            val foot = directionFromAngle(shin + PI / 2 + ankle)
            // The foot turns with the body: its forward part is foreshortened
            // by the heading of the body.
            val heading = pose.body * PI / 2 - pose.body * (side * 0.35)
            val grounded = Pair(cos(heading) * foot.first,
                                foot.second - sin(heading) * (foot.first * 0.45))
            // Legs start at the pelvis. Thigh and shin are both 0.48 and the foot is 0.19.
            return listOf(0.0 to 0.0, hip, kneePos, anklePos,
                          addPoints(anklePos, scalePoint(grounded, 0.19)))
        }

        private fun rotate(c: Double, s: Double, p: Pair<Double, Double>) =
            Pair(p.first * c + p.second * s, p.second * c - p.first * s)
    }
}
