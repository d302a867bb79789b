package com.dalbenex.eltatec.ui.component.main.screen.tree

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Turns a seed + species into deterministic geometry: nested branches, jittered angles/lengths
 * and leaves. Same seed + same species ⇒ same tree.
 */
internal class RelationshipTreeShape(seed: Long, val species: RelationshipTreeSpecies, lean: Double) {
    /** Lean clamped to −1…1. Its magnitude tilts the trunk, its sign picks the side. */
    val lean: Double = lean.coerceIn(-1.0, 1.0)

    /** One segment of the tree, growing from the tip position of its parent. */
    class Branch(
        val parent: Int,
        val level: Int,
        val restDirection: Vec3,
        val length: Double,
        val baseWidth: Double,
        val tipWidth: Double,
        /** Distance along the parent at which this branch leaves it. */
        val attachment: Double,
        /** Growth time at which this branch appears. */
        val birth: Double,
        /** Forks left after this branch. */
        val reach: Int,
        /** Whether this branch continues a leader axis upward. */
        val leader: Boolean
    )

    class Leaf(
        val branch: Int,
        val attachment: Double,
        val angle: Double,
        val length: Double,
        val tone: Int,
        val birth: Double,
        val shed: Double,
        val density: Double
    )

    val branches: List<Branch>
    val leaves: List<Leaf>
    val maturityAge: Double

    /** Growth parameters of a species. */
    data class Habit(
        val levelCount: Int,
        val trunkLength: Double,
        val trunkWidth: Double,
        /** Tilt range of a branch's upward continuation. */
        val leaderTilt: ClosedFloatingPointRange<Double>,
        val leaderRatio: ClosedFloatingPointRange<Double>,
        /** Laterals grown from leader branches. */
        val primaryLaterals: Laterals,
        val laterals: Laterals,
        /** Cap on the reach of laterals grown from leaders. Null = no cap. */
        val lateralReach: Int? = null,
        /** Whether the trunk itself grows no laterals. */
        val bareTrunk: Boolean = false,
        val lightPull: Double,
        /** Extra upward pull on leader continuations. */
        val leaderRecovery: Double = 0.25,
        val maximumTilt: Double,
        /** Downward pull on non-leader branches from [droopFromLevel] on. */
        val droop: Double = 0.0,
        /** Level from which non-leader branches droop. */
        val droopFromLevel: Int = Int.MAX_VALUE,
        /** A downward branch is shortened so its tip stays above this height. */
        val lowestTip: Double = 0.06,
        /** Number of leaves hung per branch, by level. */
        val leavesPerBranch: List<Int>,
        /** Range of a leaf's angle off its branch. */
        val leafAngle: ClosedFloatingPointRange<Double>,
        val leafLength: ClosedFloatingPointRange<Double>,
        /** 1 = leaves spread evenly along the branch; higher = leaves bunched toward the branch end. */
        val leafClustering: Double = 2.2,
        /** Scales how far the trunk tilts with the lean. */
        val leanScale: Double,
        /** Wind response multiplier. */
        val windResponse: Double = 1.0
    )

    data class Laterals(
        val count: Int,
        val extraChance: Double,
        val tilt: ClosedFloatingPointRange<Double>,
        /** Lateral length as a fraction of the parent's length. */
        val ratio: ClosedFloatingPointRange<Double>,
        /** Laterals in a whorl at even spacing instead of a spiral. */
        val whorl: Boolean,
        /** When set, laterals size by depth: `taper × trunkLength × max(1 − level / (levelCount + 1), 0.15)`,
         * ×0.85…1.1 jitter. Null = length from [ratio]. */
        val taper: Double? = null
    )

    init {
        /**
         * Single generator for the whole build, so every draw below happens in a fixed order.
         * Reordering or adding draws changes every tree grown from an existing seed.
         */
        val rng = SwiftSplitMix64(seed)
        val form = species.habit
        val trunk = Vec3(0.0, 1.0, 0.0)
        /**
         * The lean's magnitude sets the tilt and its sign picks the side. For example, lean −0.5
         * with leanScale 1 gives 0.175 rad, rotated by PI.
         */
        val leanHeading = abs(this.lean) * 0.35
        val leanAngle = form.leanScale * leanHeading
        val trunkTilt = if (this.lean < 0) PI else 0.0
        val trunkDirection = tiltDirection(trunk, leanAngle, trunkTilt)

        val branches = mutableListOf(
            Branch(-1, 0, trunkDirection, form.trunkLength, form.trunkWidth, form.trunkWidth * 0.68, 0.0, 0.0, form.levelCount, true)
        )
        /**
         * Start point of each branch, kept at the same index as branches. The trunk starts at the
         * origin.
         */
        val tipPositions = mutableListOf(Vec3.zero)

        var childIndex = 0
        /**
         * Breadth-first over a list that grows while it is walked. Children always get less reach
         * than their parent, so the loop ends.
         */
        while (childIndex < branches.size) {
            val parent = branches[childIndex]
            val origin = tipPositions[childIndex]
            childIndex += 1
            if (parent.reach <= 0) continue
            val parentLeader = parent.leader

            val leaderRotation = sampleRange(rng, form.leaderTilt)
            val leaderAzimuth = rng.nextDoubleBetween(0.0, PI * 2)
            // childIndex was already advanced, so childIndex − 1 is the parent's index.
            growBranch(parent, form, origin, tipPositions, branches, childIndex - 1,
                lengthRatio = 1.0, tiltThis = leaderRotation, rotationThis = leaderAzimuth,
                maxLength = sampleRange(rng, form.leaderRatio) * parent.length,
                baseWidth = parent.tipWidth, tipRatio = 0.7, reach = parent.reach - 1, leader = true)

            // A bare trunk grows only its continuation, no laterals.
            if (form.bareTrunk && parent.parent < 0) continue
            val laterals = if (parentLeader) form.primaryLaterals else form.laterals
            // The base count, plus one with probability extraChance.
            val crownBreadth = (laterals.count + if (rng.nextDoubleBetween(0.0, 1.0) < laterals.extraChance) 1 else 0)
            // Laterals off a leader may have their reach capped.
            val crownDepth = if (parentLeader && form.lateralReach != null) {
                // This may be zero or less. Those laterals still grow, but never fork.
                min(parent.reach - 1, form.lateralReach)
            } else parent.reach - 1
            var radialBase = rng.nextDoubleBetween(0.0, PI * 2)
            val depthFactor = rng.nextDoubleBetween(0.8, 0.95)
            for (i in 0 until crownBreadth) {
                val factor =
                    if (laterals.whorl) depthFactor
                    else rng.nextDoubleBetween(0.45, 0.92)
                val tiltThis = sampleRange(rng, laterals.tilt)
                val rotationThis = radialBase + if (laterals.whorl) rng.nextDoubleBetween(-0.3, 0.3) else 0.0
                val maxLength = laterals.taper?.let { taper ->
                    val tierScale = maxOf(1.0 - parent.level.toDouble() / (form.levelCount + 1), 0.15)
                    form.trunkLength * taper * tierScale * rng.nextDoubleBetween(0.85, 1.1)
                } ?: (parent.length * sampleRange(rng, laterals.ratio))
                growBranch(parent, form, origin, tipPositions, branches, childIndex - 1,
                    lengthRatio = factor, tiltThis = tiltThis, rotationThis = rotationThis,
                    maxLength = maxLength,
                    baseWidth = parent.tipWidth * 0.82, tipRatio = 0.66,
                    reach = crownDepth, leader = false)
                // Whorls space evenly; otherwise step by about the golden angle.
                radialBase += if (laterals.whorl) PI * 2.0 / crownBreadth else 2.4
            }
        }

        val leaves = mutableListOf<Leaf>()
        for ((branchIndex, branch) in branches.withIndex()) {
            // Levels past the end of the list reuse its last entry. An empty list throws.
            val leafCount = form.leavesPerBranch[minOf(branch.level, form.leavesPerBranch.size - 1)]
            // Leaves on branches with one fork or fewer left are never shed.
            val isTip = branch.reach <= 1
            // The side starts at random, then alternates per leaf.
            var rows = if (rng.nextDoubleBetween(0.0, 1.0) < 0.5) -1.0 else 1.0
            for (i in 0 until leafCount) {
                val isTerminal = i == leafCount - 1
                val crowding = if (branch.level == 0) 0.6 else 0.8
                // The last leaf sits at the branch end. The others fall in 1 − crowding…1, which
                // is 0.4…1 on the trunk and 0.2…1 elsewhere, bunched toward the end as
                // leafClustering grows.
                val spread = if (isTerminal) 1.0 else 1.0 - rng.nextDoubleBetween(0.0, 1.0).pow(form.leafClustering) * crowding
                // Leaves appear 0.1…0.5 after their branch, later further out.
                val leafBirth = branch.birth + 0.1 + spread * 0.4
                val angle =
                    if (isTerminal) rng.nextDoubleBetween(-0.3, 0.3)
                    else rows * if (spread > 0.75 && form.leafClustering > 1.5) rng.nextDoubleBetween(0.3, 1.5) else sampleRange(rng, form.leafAngle)
                val length = sampleRange(rng, form.leafLength) * 1.4
                val tone = rng.nextBounded(1000).toInt()
                val density = rng.nextDoubleBetween(0.0, 0.999)
                val shed = if (isTip) Double.POSITIVE_INFINITY else branch.birth + 3.1
                leaves.add(Leaf(branchIndex, branch.length * spread, angle, length, tone, leafBirth, shed, density))
                rows = -rows
            }
        }

        this.branches = branches
        this.leaves = leaves
        /**
         * The trunk is always present, so the fallback is never used.
         */
        maturityAge = (branches.maxOfOrNull { it.birth } ?: 0.0) + 1.0
    }

    private fun growBranch(
        parent: Branch, form: Habit, origin: Vec3, tipPositions: MutableList<Vec3>,
        branches: MutableList<Branch>, parentIndex: Int, lengthRatio: Double, tiltThis: Double, rotationThis: Double,
        maxLength: Double, baseWidth: Double, tipRatio: Double, reach: Int, leader: Boolean
    ) {
        val averagePrevious = parent.restDirection
        val parentIsLeader = parent.leader
        val parentDirection = tiltDirection(averagePrevious, tiltThis, rotationThis)
        val level = parent.level + 1
        // Leaders and shallow branches are pulled toward the light, deeper non-leaders droop.
        val childIsLeader = leader && parentIsLeader
        // With the default droopFromLevel of Int.MAX_VALUE, nothing ever droops.
        var direction = if (childIsLeader || level < form.droopFromLevel) {
            val bleed = (if (leader) form.leaderRecovery else 0.0)
            (parentDirection + Vec3(0.0, form.lightPull + bleed, 0.0)).normalized()
        } else {
            (parentDirection + Vec3(0.0, -form.droop, 0.0)).normalized()
        }
        // Clamp the tilt from vertical to maximumTilt, keeping the horizontal bearing.
        if (acos(direction.y.coerceIn(-1.0, 1.0)) > form.maximumTilt) {
            val horizontal = sqrt(direction.x * direction.x + direction.z * direction.z)
            // A straight-down or straight-up vector has no bearing, so +x is used.
            val bearingX = if (horizontal > 1e-9) direction.x / horizontal else 1.0
            val bearingZ = if (horizontal > 1e-9) direction.z / horizontal else 0.0
            direction = Vec3(sin(form.maximumTilt) * bearingX, cos(form.maximumTilt),
                sin(form.maximumTilt) * bearingZ)
        }
        // The point on the parent at lengthRatio of its length.
        val tip = origin + parent.restDirection.scale(parent.length * lengthRatio)
        // A downward branch is shortened so it does not reach below lowestTip.
        val clampedLength =
            if (direction.y < 0) minOf(maxLength, maxOf((tip.y - form.lowestTip) / -direction.y, 0.02))
            else maxLength
        tipPositions += tip
        branches += Branch(
            parentIndex, level, direction, clampedLength, baseWidth,
            maxOf(baseWidth * tipRatio, 0.0035),
            attachment = parent.length * lengthRatio,
            birth = parent.birth + 0.3 + 0.7 * lengthRatio,
            reach = reach,
            leader = childIsLeader
        )
    }

    companion object {
        /**
         * FNV-1a over the string's UTF-8 bytes. Not cryptographic — just a stable, well-spread
         * seed for the growth.
         */
        fun seedFromString(value: String): Long {
            var hash = -0x340d631b7bdddcdbL // FNV-1a offset basis
            for (byte in value.encodeToByteArray()) {
                // The mask stops negative bytes from sign-extending into the upper bits.
                hash = hash xor (byte.toLong() and 0xff)
                // Long overflow wraps modulo 2⁶⁴, which is the arithmetic FNV expects.
                hash *= 0x00000100000001B3L // FNV-1a prime
            }
            // SplitMix64 finalizer: raw FNV is linear, so the low bits can track the input bytes
            // directly. This mixes every input byte across the word.
            hash = (hash xor ((hash ushr 30))) * -0x40a7b892e31b1a47L
            hash = (hash xor ((hash ushr 27))) * -0x6b2fb644ecceee15L
            return hash xor ((hash ushr 31))
        }

        /** Tilts `direction` away from itself by `tilt` radians, toward the side chosen by
         * `rotation` around it. Returns a unit vector. */
        fun tiltDirection(direction: Vec3, tilt: Double, rotation: Double): Vec3 {
            // An arbitrary axis perpendicular to the direction. Pick a stable one, then orbit it.
            val seed = if (abs(direction.z) < 0.9) Vec3(0.0, 0.0, 1.0) else Vec3(1.0, 0.0, 0.0)
            // The fallback axis is chosen so it is never near-parallel to the direction, which
            // keeps the cross product from collapsing to zero.
            val axisOne = direction.cross(seed).normalized()
            val axisTwo = direction.cross(axisOne)
            val radialAxis = axisOne.scale(cos(rotation)) + axisTwo.scale(sin(rotation))
            // Move `tilt` radians from the direction toward the radial axis.
            val tilted = direction.scale(cos(tilt)) + radialAxis.scale(sin(tilt))
            return tilted.normalized()
        }

        private fun sampleRange(rng: SwiftSplitMix64, range: ClosedFloatingPointRange<Double>): Double =
            rng.nextDoubleBetween(range.start, range.endInclusive)
    }
}
