/*
 * Simulates and draws a small tree on a mound as a spring-driven 2.5D scene: branches sway as
 * damped angular springs, leaves and pine cones hang as pendulums and can drop, and a squirrel can
 * visit and climb. Shape data is grown into per-branch arrays by setGrowthTime and updateSeason.
 * Each simulateStep refreshes branch geometry, gathers torques from wind, pointer drags and the
 * squirrel's weight, and integrates them. It then advances leaves, cones and the squirrel's legs.
 * Helpers such as projectPoint, placePointOnTrunk and closestPointOnBranch return results through
 * shared scratch fields, so each caller must read those fields right after the call and before any
 * other helper runs.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Every season except spring and winter falls through to the last triple.
 */
fun seasonParams(season: RealWorldSeason): DoubleArray = when (season) {
    RealWorldSeason.SPRING -> doubleArrayOf(1.0, 5.0, 0.5)
    RealWorldSeason.WINTER -> doubleArrayOf(2.2, 3.0, 0.0)
    else -> doubleArrayOf(1.3, 4.0, 0.6)
}

fun seasonScale(season: RealWorldSeason): Double =
    when (season) { RealWorldSeason.SPRING -> 1.2; RealWorldSeason.WINTER -> 10.0; RealWorldSeason.SUMMER -> 0.4; RealWorldSeason.AUTUMN -> 6.0 }

/**
 * Keeps all per-branch, per-leaf and per-cone state in parallel arrays indexed by branch, leaf or
 * cone number. Pointer input arrives as pixels and is turned into tree units using scale and
 * originX/originY. running reports whether further steps will still change anything.
 */
internal class RelationshipTreeSimulation(
    seed: String,
    species: RelationshipTreeSpecies,
    treeScale: Double,
) {
    /**
     * The numeric seed comes from seedFromString applied to the seed text. The cone generator in
     * init derives from the same numeric seed.
     */
    val shape: RelationshipTreeShape =
        RelationshipTreeShape(RelationshipTreeShape.seedFromString(seed), species, treeScale)

    /**
     * Raised once per simulateStep and once per updateSeason; as Compose state, any reader of it
     * is invalidated on each change.
     */
    var frame by mutableIntStateOf(0)
        private set

    /**
     * Counts drags that broke off because the pointer moved more than 42·zoom pixels from the
     * grabbed point.
     */
    var snapCount by mutableIntStateOf(0)
        private set
    /**
     * Counts the first ground contact of each falling cone; the later settling contact does not
     * count.
     */
    var thudCount by mutableIntStateOf(0)
        private set

    /**
     * Set true by pointer input, gusts, jitter and squirrel arrival. Set false by stop or when
     * isSettled holds at the end of a step.
     */
    var running by mutableStateOf(false)
        private set

    /**
     * Public and read by leafFormAt on every call, so assigning it directly changes leaf forms
     * right away. canHostSquirrel also reads it.
     */
    var season: RealWorldSeason = RealWorldSeason.SUMMER

    private var growthTime = 0.0

    /**
     * The amount last passed to updateSeason. A squirrel can come only once it reaches 0.65.
     */
    private var seasonLevel = 0.0

    val branchCount: Int = shape.branches.size
    val leafCount: Int = shape.leaves.size

    val parentIndex: IntArray = IntArray(branchCount) { shape.branches[it].parent }
    val branchLevel: IntArray = IntArray(branchCount) { shape.branches[it].level }

    /**
     * Leader branches in index order. distanceAlongTrunk, totalBranchLength and placePointOnTrunk
     * treat them as consecutive trunk segments, and the first one is taken as the trunk.
     */
    val mainBranchIndices: List<Int> =
        (0 until branchCount).filter { shape.branches[it].leader }

    /**
     * Grown length, base width and tip width, rewritten by setGrowthTime from the shape's full
     * values.
     */
    val branchLength: DoubleArray = DoubleArray(branchCount)
    val baseWidth: DoubleArray = DoubleArray(branchCount)
    val tipWidth: DoubleArray = DoubleArray(branchCount)

    /**
     * Angular frequency in rad/s. A level 0 branch sways at 0.9 Hz, about 5.65 rad/s; a level 2
     * branch at 2.2 Hz, about 13.8 rad/s.
     */
    val swayFrequency: DoubleArray =
        DoubleArray(branchCount) { 2.0 * PI * (0.9 + 0.65 * branchLevel[it]) }
    /**
     * Damping ratio grows with level: 0.07 at level 0 and 0.10 at level 2.
     */
    val dampingRatio: DoubleArray =
        DoubleArray(branchCount) { 0.07 + 0.015 * branchLevel[it] }
    /**
     * Scales accumulated torque into angular acceleration. setGrowthTime derives it from base
     * width.
     */
    val stiffness: DoubleArray = DoubleArray(branchCount)
    /**
     * Largest allowed |angleOffset| in radians: 0.25 at level 0 and 0.49 at level 2. Hitting it
     * zeroes the branch's angular velocity.
     */
    val swayLimit: DoubleArray =
        DoubleArray(branchCount) { 0.25 + 0.12 * branchLevel[it] }

    /**
     * Each branch's own spring angle relative to its parent.
     */
    val angleOffset: DoubleArray = DoubleArray(branchCount)
    val angularVelocity: DoubleArray = DoubleArray(branchCount)
    /**
     * Torque summed over one sub-step. It is cleared at the start of each sub-step.
     */
    val forceAccum: DoubleArray = DoubleArray(branchCount)
    /**
     * Sum of angularVelocity along the ancestor chain. Its per-step change, divided by dt, is the
     * swing that drives hanging leaves and cones.
     */
    val cumulativeAngle: DoubleArray = DoubleArray(branchCount)
    val prevCumulativeAngle: DoubleArray = DoubleArray(branchCount)
    /**
     * angleOffset of the branch plus those of all its ancestors, rebuilt in updateBranchGeometry.
     */
    val restAngle: DoubleArray = DoubleArray(branchCount)

    /**
     * The shape's rest direction turned in the x–y plane by restAngle; z is copied unchanged. A
     * positive angle turns the vector clockwise in x–y, so (1,0) goes to (cos, −sin).
     */
    val dirX: DoubleArray = DoubleArray(branchCount)
    val dirY: DoubleArray = DoubleArray(branchCount)
    val dirZ: DoubleArray = DoubleArray(branchCount)

    /**
     * 3D base point of each branch. The root sits at the mound top (crownHeight) and every child
     * sits along its parent's current direction.
     */
    val jointX: DoubleArray = DoubleArray(branchCount)
    val jointY: DoubleArray = DoubleArray(branchCount)
    val jointZ: DoubleArray = DoubleArray(branchCount)
    /**
     * Projected start and tip in tree-plane units, before scale and origin are applied. Pointer
     * coordinates are compared against these.
     */
    val startScreenX: DoubleArray = DoubleArray(branchCount)
    val startScreenY: DoubleArray = DoubleArray(branchCount)
    val tipScreenX: DoubleArray = DoubleArray(branchCount)
    val tipScreenY: DoubleArray = DoubleArray(branchCount)
    /**
     * Screen direction of the branch near its joint, as atan2(dx, dy), so 0 points along +y.
     */
    val branchAngle: DoubleArray = DoubleArray(branchCount)
    /**
     * Perspective factor from projectPoint at the joint and at the tip, used to shrink widths with
     * depth.
     */
    val depthAtJoint: DoubleArray = DoubleArray(branchCount) { 1.0 }
    val depthAtTip: DoubleArray = DoubleArray(branchCount) { 1.0 }

    /**
     * Radius and peak height of the ground mound. Both grow with maturity in setGrowthTime.
     */
    internal var reachRadius = 0.0
    internal var crownHeight = 0.0

    /**
     * Closed polygon in projected units: the lowest outline of the mound, followed by its far rim
     * in reverse order.
     */
    var cloudPoints: List<Offset> = emptyList()

    var extent = 0.0
        private set

    /**
     * Between 0 and 1 from updateSeason. A weight of 0 means the leaf is not shown and the
     * simulation skips it.
     */
    val leafWeight: DoubleArray = DoubleArray(leafCount)
    /**
     * Only dropLeaf clears this, and nothing here sets it back.
     */
    val leafAttached: BooleanArray = BooleanArray(leafCount) { true }
    /**
     * Pendulum angle of a leaf relative to its branch, kept within ±1.2 rad.
     */
    val leafAngle: DoubleArray = DoubleArray(leafCount)
    val leafAngularVelocity: DoubleArray = DoubleArray(leafCount)

    val fallenLeaves: ArrayList<FallenLeaf> = arrayListOf()

    /**
     * Filled only for pines during init. The four cone arrays are then sized to the same count;
     * for other species they stay empty.
     */
    val hangingCones: ArrayList<HangingCone> = arrayListOf()
    var coneVisible: BooleanArray = BooleanArray(0)
    var coneAttached: BooleanArray = BooleanArray(0)
    var coneAngle: DoubleArray = DoubleArray(0)
    var coneAngularVelocity: DoubleArray = DoubleArray(0)

    val fallenCones: ArrayList<FallenCone> = arrayListOf()

    var squirrelVisit: SquirrelVisit? = null

    /**
     * Posts to the main looper. Created lazily, so a tree that never schedules or stops creates no
     * Handler.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Sends a squirrel from the lot edge towards a suitable side branch of the trunk.
    private val squirrelTask = Runnable {
        // Quits if a visit is already running, the season or seasonLevel no longer allows one, or
        // trunkBaseX has not been set to a positive pixel value.
        if (squirrelVisit != null || !canHostSquirrel || trunkBaseX <= 0.0) return@Runnable
        val trunk = mainBranchIndices.firstOrNull() ?: return@Runnable
        val total = totalBranchLength()
        // A perch must be a direct child of a leader and longer than 0.1375. It must point toward
        // the viewer (dirZ > 0.1) and clearly sideways (|dirX| > 0.35). Its attachment must lie
        // between 25% and 60% of the trunk length.
        val candidates = (0 until branchCount).filter { i ->
            val branch = shape.branches[i]
            if (branch.leader || branch.parent < 0 || !shape.branches[branch.parent].leader ||
                branchLength[i] <= 0.1375
            ) {
                false
            } else {
                val height = distanceAlongTrunk(i)
                dirZ[i] > 0.1 && abs(dirX[i]) > 0.35 && height > 0.25 * total && height < 0.6 * total
            }
        }
        val branch = candidates.randomOrNull(Random) ?: return@Runnable
        // The squirrel enters from the side its branch points to. The last constructor argument,
        // −side, is the opposite sign.
        val side = if (dirX[branch] > 0.0) 1.0 else -1.0
        val margin = 0.055 * scale * 1.5
        // Works in pixels and converts to tree units with (x − originX)/scale, the inverse of
        // toScreenX. The right side starts margin pixels past trunkBaseX; the left side starts
        // margin pixels before the left edge.
        val startX = ((if (side > 0.0) trunkBaseX + margin else -margin) - originX) / scale
        // Perches 45–60% of the way along the grown branch and stays for 0.9–1.6 progress units.
        val perchDistance = Random.nextDouble(0.45, 0.6) * branchLength[branch]
        val perchDuration = Random.nextDouble(0.9, 1.6)
        val visit = SquirrelVisit(branch, side, startX, perchDistance, perchDuration, -side)
        // The first leg runs along the ground from startX to the trunk surface on the chosen side,
        // half the trunk base width from the centre.
        visit.startLeg(SquirrelVisit.Leg.APPROACH, startX, side * baseWidth[trunk] / 2)
        squirrelVisit = visit
        running = true
    }

    // Pairs of arrival time and gust magnitude; NaN marks the end of a gust.
    internal val gustQueue: ArrayDeque<Pair<Double, Double>> = ArrayDeque()
    /**
     * Magnitude of the gust in force, or null when calm. It is updated only as queued entries come
     * due.
     */
    internal var gust: Double? = null
    private var windStrength = 0.0
    /**
     * ±1, chosen at random each time wind starts up from calm.
     */
    private var windDirection = 1.0
    /**
     * Total simulated seconds, used as the phase of the wind and leaf sinusoids.
     */
    private var age = 0.0
    /**
     * Seconds since the current gust began. A longer gust eases down more slowly.
     */
    private var gustAge = 0.0
    /**
     * Sum of attached leaf weights on each branch. Wind force on a branch is proportional to it,
     * so a bare branch catches no wind.
     */
    private val branchLeafWeight: DoubleArray = DoubleArray(branchCount)
    private var totalLeafWeight = 0.0

    /**
     * Pointer position in tree-plane units, with y pointing up.
     */
    var pointerX = 0.0
    var pointerY = 0.0
    var isPointerDown = false
    /**
     * Smoothed pointer velocity in tree units per second.
     */
    var velocityX = 0.0
    var velocityY = 0.0
    private var lastMoveTime = 0.0
    private var pressTime = 0.0
    /**
     * Pixels moved since the press, used to tell a tap from a drag.
     */
    private var travel = 0.0
    /**
     * Index of the grabbed branch, or −1 when nothing is held.
     */
    private var dragBranch = -1
    /**
     * Fraction along the grabbed branch, from 0 at its joint to 1 at its tip, where the grab point
     * sits.
     */
    private var dragParameter = 0.0

    /**
     * Set once in init from the fully grown tree and mound, in projected units.
     */
    val boundsLeft: Double
    val boundsTop: Double
    val boundsWidth: Double
    val boundsHeight: Double

    /**
     * Pixels per tree unit; toScreenX, toScreenY and the inverse mapping in onPointerMove all use
     * it.
     */
    var scale = 1.0
    /**
     * Pixel position of the tree origin. Screen y grows downward, while tree y grows upward.
     */
    var originX = 0.0
    var originY = 0.0
    var trunkBaseX = 0.0
    var zoom = 1.0
    /**
     * NaN makes the next step assume a 1/120 s frame instead of measuring a gap.
     */
    private var lastFrameTime = Double.NaN

    /**
     * Outputs of projectPoint, overwritten by every call.
     */
    internal var depthScale = 1.0
    internal var screenX = 0.0
    internal var screenY = 0.0

    /**
     * Output of the point placement helpers. projectPoint does not change it, but each later
     * placement call overwrites it.
     */
    var pointX = 0.0
    var pointY = 0.0
    var pointZ = 0.0

    /**
     * Outputs of closestPointOnBranch.
     */
    private var nearestDistance = 0.0
    private var nearestX = 0.0
    private var nearestY = 0.0
    private var nearestParameter = 0.0

    companion object {
        const val rootIndex = 0
        /**
         * The camera tilt of 0.26 rad used by projectPoint, by the bounds and by the flattened
         * fallen leaves.
         */
        val tiltCos: Double = cos(0.26)
        val tiltSin: Double = sin(0.26)
    }

    /**
     * Grows the tree to maturity first, so the bounds cover the largest tree. The arrays keep that
     * mature state until updateSeason runs.
     */
    init {
        setGrowthTime(shape.maturityAge)
        updateBranchGeometry()

        // The limits start at 0, so the origin always lies inside the bounds. reach becomes the
        // widest horizontal distance of any tip from the trunk axis.
        var reach = reachRadius
        var minScreenX = 0.0
        var minScreenY = 0.0
        var maxScreenX = 0.0
        var maxScreenY = 0.0
        for (i in 0 until branchCount) {
            minScreenX = min(minScreenX, tipScreenX[i])
            minScreenY = min(minScreenY, tipScreenY[i])
            maxScreenX = max(maxScreenX, tipScreenX[i])
            maxScreenY = max(maxScreenY, tipScreenY[i])
            reach = max(reach, hypot(jointX[i] + branchLength[i] * dirX[i], jointZ[i] + branchLength[i] * dirZ[i]))
        }

        // Widens the box to the mound's reach. The low edge approximates the mound's near rim at z
        // = reach, ignoring perspective.
        minScreenX = min(minScreenX, -reach)
        minScreenY = min(minScreenY, -reach * tiltSin)
        maxScreenX = max(maxScreenX, reach)

        // Adds 0.05 on both sides horizontally, half of it below the lowest point and a full pad
        // above the highest.
        val lotPadding = 0.05
        boundsLeft = minScreenX - lotPadding
        boundsTop = minScreenY - lotPadding / 2.0
        boundsWidth = (maxScreenX - minScreenX) + 2.0 * lotPadding
        boundsHeight = (maxScreenY - minScreenY) + lotPadding * 1.5

        // Pines carry a few cones on side branches in the upper part of the trunk.
        if (shape.species == RelationshipTreeSpecies.PINE) {
            // Cones draw from their own generator, seeded from the tree seed XOR a fixed constant.
            val coneRng = SwiftSplitMix64(RelationshipTreeShape.seedFromString(seed) xor 0xC04E5L)
            var totalTrunkLength = 0.0
            for (i in mainBranchIndices) totalTrunkLength += branchLength[i]
            for (i in 0 until branchCount) {
                // At most ten cones. Each qualifying side branch has a 45% chance of carrying one.
                if (hangingCones.size >= 10) break
                val branch = shape.branches[i]
                if (branch.leader || branch.parent < 0) continue
                if (!shape.branches[branch.parent].leader) continue
                // The joint height must lie between 40% and 90% of the summed trunk length.
                if (jointY[i] <= 0.40 * totalTrunkLength) continue
                if (jointY[i] >= totalTrunkLength * 0.90) continue
                if (coneRng.nextDoubleBetween(0.0, 1.0) >= 0.45) continue
                // Placed at 65–85% of the branch's full length. updateSeason shows a cone only
                // once the grown length reaches that point.
                val attachment = branch.length * coneRng.nextDoubleBetween(0.65, 0.85)
                val length = coneRng.nextDoubleBetween(0.040, 0.050)
                hangingCones.add(HangingCone(branch = i, attachment = attachment, length = length))
            }
            // Cones start hidden and attached with zero swing until updateSeason decides whether
            // they show.
            coneVisible = BooleanArray(hangingCones.size)
            coneAttached = BooleanArray(hangingCones.size) { true }
            coneAngle = DoubleArray(hangingCones.size)
            coneAngularVelocity = DoubleArray(hangingCones.size)
        }
    }

    private val canHostSquirrel: Boolean
        get() = shape.species.hostsSquirrel(season) && seasonLevel >= 0.65

    /**
     * Always cancels a pending visit first. Each call then has a 30% chance of posting one after
     * 2.5–9 beats, where a beat is the value FcMotion.scaleMillisToBpm gives for 1000 ms, read as
     * milliseconds.
     */
    fun scheduleVisit() {
        handler.removeCallbacks(squirrelTask)
        if (!canHostSquirrel) return
        if (Random.nextDouble() >= 0.30) return
        val wait = Random.nextDouble(2.5, 9.0)
        val delay = FcMotion.scaleMillisToBpm(1000.0).toDouble() / 1000.0 * wait
        handler.postDelayed(squirrelTask, (delay * 1000).toLong())
    }

    /**
     * Adds the lengths of the leaders before the branch's parent, then the attachment clamped to
     * the parent's grown length. With leaders of 0.10 and 0.08 and a branch at 0.05 on the second,
     * the result is 0.15. If the parent is not a leader, the whole trunk length is returned.
     */
    fun distanceAlongTrunk(branchIndex: Int): Double {
        val leader = parentIndex[branchIndex]
        var lengthBefore = 0.0
        for (i in mainBranchIndices) {
            val length = branchLength[i]
            if (i == leader) return lengthBefore + min(shape.branches[branchIndex].attachment, length)
            lengthBefore += length
        }
        return lengthBefore
    }

    fun totalBranchLength(): Double {
        var total = 0.0
        for (i in mainBranchIndices) total += branchLength[i]
        return total
    }

    /**
     * Walks the leader segments until layer fits in one, or the last segment is reached, where it
     * is clamped. The point is pushed sideways by the interpolated half-width (side ±1) and 0.02
     * toward the viewer. Zero-length segments are skipped; if every segment is zero, the root
     * joint is used.
     */
    fun placePointOnTrunk(layer: Double, side: Double) {
        var remaining = max(layer, 0.0)
        for (index in mainBranchIndices) {
            val length = branchLength[index]
            if (length <= 0.0) continue
            if (remaining <= length || index == mainBranchIndices.last()) {
                val clamped = min(remaining, length)
                val radius = ((tipWidth[index] - baseWidth[index]) * clamped / length + baseWidth[index]) / 2
                pointX = jointX[index] + clamped * dirX[index] + side * radius
                pointY = jointY[index] + clamped * dirY[index]
                pointZ = jointZ[index] + clamped * dirZ[index] + 0.02
                return
            }
            remaining -= length
        }
        pointX = jointX[0]
        pointY = jointY[0]
        pointZ = jointZ[0]
    }

    /**
     * Also drops any visit in progress at once, with no retreat. The next step then starts from
     * the 1/120 s default.
     */
    fun stop() {
        running = false
        lastFrameTime = Double.NaN
        handler.removeCallbacks(squirrelTask)
        squirrelVisit = null
    }

    /** Starts stepping from a fresh frame; with motion allowed the branches get a first push. */
    fun start(reducedMotion: Boolean) {
        lastFrameTime = Double.NaN
        if (!reducedMotion) jitterBranches()
        scheduleVisit()
    }

    /**
     * Fits the bounds into the measured size with a 3% vertical margin; density is the zoom.
     * Skipped while bounds or width are not positive.
     */
    fun resize(size: IntSize, density: Float) {
        zoom = density.toDouble()
        val width = size.width.toDouble()
        val height = size.height.toDouble()
        trunkBaseX = width
        val margin = height * 0.03
        if (boundsWidth <= 0.0 || boundsHeight <= 0.0 || width <= 0.0) return
        scale = min((height - margin * 2.0) / boundsHeight, width / boundsWidth)
        originX = width / 2 - (boundsWidth / 2.0 + boundsLeft) * scale
        originY = boundsTop * scale + (height - margin)
        frame++
    }

    fun simulateStep(rawTime: Double) {
        // A first step after a reset counts as 1/120 s. Any gap is clamped to 1/240–1/20 s, so a
        // 0.2 s stall advances only 0.05 s.
        val dt = (rawTime - (if (lastFrameTime.isNaN()) rawTime - 1.0 / 120.0 else lastFrameTime))
            .coerceIn(1.0 / 240.0, 1.0 / 20.0)
        lastFrameTime = rawTime

        // Pointer velocity decays once no move has come for 50 ms. At dt = 1/60 each step keeps
        // about 72% of it.
        if (rawTime - lastMoveTime > 0.05) {
            val damping = exp(-20.0 * dt)
            velocityX *= damping
            velocityY *= damping
        }

        // Takes every entry that has come due. The last one wins, and a NaN magnitude ends the
        // gust.
        while (gustQueue.isNotEmpty() && gustQueue.first().first <= rawTime) {
            val magnitude = gustQueue.removeFirst().second
            gust = if (!magnitude.isNaN()) magnitude else null
        }
        // A gust of 1 aims at 0.039 and a gust of 0 at 0.015; with no gust the target is 0.
        val stormTarget = gust?.let { 0.015 + it * 0.024 } ?: 0.0
        if (windStrength < 0.0005 && stormTarget > 0.0) {
            windDirection = if (Random.nextBoolean()) 1.0 else -1.0
            gustAge = 0.0
        }
        if (gust != null) gustAge += dt
        // First-order easing: the wind rises with a 0.25 s time constant and falls with 0.8 s,
        // plus 0.5 s per second the gust has lasted, up to 2.8 s.
        val eased = if (stormTarget > windStrength) 0.25 else 0.8 + 0.5 * min(gustAge, 4.0)
        windStrength += min(dt / eased, 1.0) * (stormTarget - windStrength)
        // Snaps weak fading wind to exactly 0 so isSettled can pass.
        if (windStrength < 0.0005 && stormTarget == 0.0) windStrength = 0.0
        age += dt
        // Sub-steps of about 1/480 s: a 1/60 s frame gives 8, and the shortest frame still gets 1.
        val subSteps = max((dt / (1.0 / 480.0)).roundToInt(), 1)
        val subDt = dt / subSteps

        for (step in 0 until subSteps) {
            // Refreshed every sub-step so all torques use the current projected positions.
            updateBranchGeometry()

            forceAccum.fill(0.0)

            if (windStrength > 0.0) {
                // Slow swell at 0.45 Hz with a per-branch ripple at 1.3 Hz.
                val base = 0.75 + 0.15 * sin(age * 2.827433388230814)
                for (i in 0 until branchCount) {
                    if (branchLeafWeight[i] <= 0.0 || branchLength[i] <= 0.0005) continue
                    // Each branch gets one of seven phase offsets, so neighbours do not move in
                    // step.
                    val gustWave = base + 0.1 * sin(age * 8.168140899333462 + (i % 7))
                    // Horizontal force grows with the species' wind response, the signed wind
                    // strength, the swell and the branch's leaf weight.
                    val force = shape.species.habit.windResponse * (windStrength * windDirection) * gustWave *
                        branchLeafWeight[i]
                    var weight = 1.0
                    var current = i
                    // The torque on each ancestor is the tip's height above that ancestor's joint
                    // times the force. The weight shrinks tenfold per level, so only the nearest
                    // few ancestors feel the pull. The sign matches applyForceAlongChain for a
                    // purely horizontal force.
                    while (current >= 0 && weight > 0.001) {
                        forceAccum[current] -= -(tipScreenY[i] - startScreenY[current]) * force * weight
                        weight *= 0.1
                        current = parentIndex[current]
                    }
                }
            }
            // While the squirrel is on its branch, its weight pulls down at its projected point.
            // With a force of ω²·0.05/(k·dist), the branch's own acceleration comes to 0.05·ω²
            // times the horizontal share of the lever. That balances the spring at about 0.05 rad
            // of droop, whatever the branch's stiffness.
            squirrelVisit?.let { v ->
                if (v.leg == SquirrelVisit.Leg.OUT || v.leg == SquirrelVisit.Leg.PERCH || v.leg == SquirrelVisit.Leg.BACK) {
                    val branch = v.branch
                    pointOnBranch(v.branchDistance, branch)
                    projectPoint(pointX, pointY, pointZ)
                    val dist = hypot(screenX - startScreenX[branch], screenY - startScreenY[branch])
                    if (dist > 1e-4 && stiffness[branch] > 0.0) {
                        val k = stiffness[branch]
                        val omega = swayFrequency[branch]
                        applyForceAlongChain(0.0, -(omega * 0.05 * omega / (k * dist)), screenX, screenY, branch)
                    }
                }
            }
            if (isPointerDown) {
                val reach = pixelReach()
                if (dragBranch >= 0) {
                    val b = dragBranch
                    // Grab point on the projected segment at dragParameter.
                    val px = startScreenX[b] + dragParameter * (tipScreenX[b] - startScreenX[b])
                    val py = (tipScreenY[b] - startScreenY[b]) * dragParameter + startScreenY[b]
                    val dx = pointerX - px
                    val dy = pointerY - py
                    // Past 42·zoom pixels the grab breaks and snapCount goes up. Otherwise a
                    // spring of 260 per unit of offset pulls the grab point toward the pointer.
                    if (hypot(dx, dy) * scale > 42.0 * zoom) {
                        dragBranch = -1
                        snapCount++
                    } else {
                        applyForceAlongChain(260.0 * dx, 260.0 * dy, px, py, b)
                    }
                } else {
                    // With nothing grabbed, every branch whose half-width plus the pointer radius
                    // overlaps the pointer is pushed away along the line from the pointer.
                    // Dividing by distance makes the force 900 × overlap. For example, an overlap
                    // of 0.01 gives a force of 9.
                    for (i in 0 until branchCount) {
                        if (branchLength[i] <= 0.0005) continue
                        closestPointOnBranch(pointerX, pointerY, i)
                        val overlap = (branchWidthAt(nearestParameter, i) + reach - nearestDistance)
                        if (overlap <= 0.0 || nearestDistance <= 1e-6) continue
                        val stiffness = 900.0 * overlap / nearestDistance
                        applyForceAlongChain(stiffness * (nearestX - pointerX), stiffness * (nearestY - pointerY), nearestX, nearestY, i)
                    }
                }
            }

            // Semi-implicit Euler: velocity first, then angle, using −ω²θ − 2ζωθ′ plus stiffness ×
            // torque. Hitting swayLimit clamps the angle and zeroes the velocity, so the branch
            // stops dead at the limit.
            for (i in 0 until branchCount) {
                if (branchLength[i] <= 0.0) continue
                val spring = -swayFrequency[i] * swayFrequency[i] * angleOffset[i]
                val damping = -2.0 * dampingRatio[i] * swayFrequency[i] * angularVelocity[i]
                val acceleration = spring + damping + stiffness[i] * forceAccum[i]
                angularVelocity[i] += acceleration * subDt
                angleOffset[i] += angularVelocity[i] * subDt
                if (abs(angleOffset[i]) > swayLimit[i]) {
                    angleOffset[i] = if (angleOffset[i] > 0) swayLimit[i] else -swayLimit[i]
                    angularVelocity[i] = 0.0
                }
            }
        }

        // Brings the geometry in line with the final angles for drawing and the leaf pass.
        updateBranchGeometry()

        // Both this loop and updateBranchGeometry read the parent's value from the same pass, so
        // they need each parent to come before its children in index order.
        for (i in 0 until branchCount) {
            prevCumulativeAngle[i] = cumulativeAngle[i]
            cumulativeAngle[i] = (if (parentIndex[i] >= 0) cumulativeAngle[parentIndex[i]] else 0.0) + angularVelocity[i]
        }

        val reach = pixelReach()
        val ds = hypot(velocityX, velocityY)

        val currentGust = gust
        // Only gusts above 0.7 shed leaves: strength runs from 0 at 0.7 to 3 at 1.0, so 0.85 gives
        // 1.5. Dividing by the total attached weight raises each leaf's chance as the canopy
        // thins.
        val windFactor = if (currentGust != null && currentGust > 0.7 && totalLeafWeight > 0.0) {
            val strength = (currentGust - 0.7) / (1.0 - 0.7) * 3.0
            seasonScale(season) * strength / 6 * dt / totalLeafWeight
        } else {
            0.0
        }

        for (i in 0 until leafCount) {
            if (!leafAttached[i] || leafWeight[i] <= 0.0) continue
            val leaf = shape.leaves[i]
            val branch = leaf.branch
            // The species' grip for this leaf's form. A larger value makes a drop more likely in
            // the pointer and tap rolls.
            val hold = shape.species.leafHold(leafFormAt(leaf.tone))
            // Change of the branch chain's summed angular velocity per second. Feeding it in with
            // a negative sign makes the leaf lag behind branch motion.
            val swing = (cumulativeAngle[branch] - prevCumulativeAngle[branch]) / dt
            var acceleration = -404.2589962686201 * leafAngle[i] - 4.825486315913922 * leafAngularVelocity[i] -
                swing * 0.6
            // Brushing applies only while the pointer moves faster than 0.05 units/s. The leaf's
            // midpoint, half its length from the stem, is tested against the pointer radius plus
            // the leaf length.
            if (isPointerDown && ds > 0.05) {
                placePointAtLeaf(leaf)
                val lx = pointX
                val ly = pointY
                val lz = pointZ
                projectPoint(lx, ly, lz)
                val angle = branchAngle[branch] + leaf.angle + leafAngle[i]
                val dx = sin(angle)
                val dy = cos(angle)
                val tipX = screenX + leaf.length * dx * 0.5
                val tipY = screenY + leaf.length * dy * 0.5
                val distance = hypot(tipX - pointerX, tipY - pointerY)
                if (distance < reach + leaf.length) {
                    // amount is 1 at contact and falls to 0 at the edge of reach. The torque is
                    // the cross product of the leaf direction with the pointer velocity.
                    val amount = 1 - distance / (reach + leaf.length)
                    acceleration -= 900.0 * (dx * velocityY - dy * velocityX) * amount
                    // Above 0.5 units/s a leaf may tear off. The chance grows with speed, capped
                    // at 3, and with season scale, grip, dt and closeness.
                    if (ds > 0.5) {
                        val roll = Random.nextDouble()
                        val chance = seasonScale(season) * hold * dt
                        if (roll < min(ds, 3.0) * chance * amount) {
                            dropLeaf(i, lx, ly, lz, angle, null)
                            continue
                        }
                    }
                }
            }
            // Wind shakes each leaf at 9 rad/s with one of 13 phase offsets. During strong gusts a
            // leaf may drop, drifting 0.4 units/s downwind.
            val wind = windStrength
            if (wind > 0.0) {
                val sway = windDirection * wind * 1500
                acceleration = sin(age * 9 + (i % 13)) * sway + acceleration
                if (windFactor > 0.0 && Random.nextDouble() < hold * windFactor) {
                    placePointAtLeaf(leaf)
                    val angle = leaf.angle + branchAngle[branch] + leafAngle[i]
                    dropLeaf(i, pointX, pointY, pointZ, angle, doubleArrayOf(windDirection * 0.4, 0.05))
                    continue
                }
            }
            leafAngularVelocity[i] += acceleration * dt
            // The angle is clamped but the velocity is kept, so a leaf can press against ±1.2 for
            // a while.
            leafAngle[i] = (leafAngle[i] + leafAngularVelocity[i] * dt).coerceIn(-1.2, 1.2)
        }

        val reach2 = pixelReach()
        val movement = hypot(velocityX, velocityY)
        // Runs in reverse so removeAt does not skip the next leaf.
        for (i in fallenLeaves.indices.reversed()) {
            val leaf = fallenLeaves[i]

            if (leaf.grounded) {
                projectPoint(leaf.x, leaf.y, leaf.z)

                // A fast pointer within reach kicks a lying leaf back into the air, mostly with
                // the pointer's motion and some lift.
                if (isPointerDown && movement > 0.3 && hypot(screenX - pointerX, screenY - pointerY) < reach2) {
                    leaf.grounded = false
                    leaf.vx = velocityX * 0.9
                    leaf.vy = movement * 0.15 + abs(velocityY) * 0.25
                    leaf.vz = -velocityY * 0.6
                    leaf.angle = Random.nextDouble(0.0, 2.0 * PI)
                    leaf.spin = Random.nextDouble(-6.0, 6.0)
                } else {
                    // Lying leaves slide to a stop and follow the mound surface. Snow fades out
                    // over 1.2 s.
                    val decay = exp(-5.0 * dt)
                    leaf.vx *= decay
                    leaf.vz *= decay
                    leaf.x += leaf.vx * dt
                    leaf.z += leaf.vz * dt
                    leaf.y = groundHeight(leaf.x, leaf.z)

                    if (leafFormAt(leaf.tone) == LeafForm.SNOW) {
                        leaf.opacity -= dt / 1.2
                    }
                }
            } else {
                // Snow falls with winter parameters. Other leaves use the current season, or
                // autumn when it is winter. seasonParams is read as gravity, drag and wander.
                val dropSeason = if (leafFormAt(leaf.tone) == LeafForm.SNOW)
                    RealWorldSeason.WINTER else (if (season == RealWorldSeason.WINTER) RealWorldSeason.AUTUMN else season)
                val dropParams = seasonParams(dropSeason)
                val gravity = dropParams[0]
                val drag = dropParams[1]
                val wander = dropParams[2]

                // Flutter phase advances at 1.3 Hz. Sideways push comes from wind plus a
                // sinusoidal wander, both opposed by linear drag.
                leaf.phase += 2 * dt * PI * 1.3

                val wx = 6 * (windStrength * windDirection) + sin(leaf.phase) * wander - leaf.vx * drag
                val wy = -gravity - leaf.vy * drag
                val wz = cos(leaf.phase * 0.7) * (wander * 0.6) - leaf.vz * drag

                leaf.vx += wx * dt; leaf.vy += wy * dt; leaf.vz += wz * dt
                leaf.x += leaf.vx * dt; leaf.y += leaf.vy * dt; leaf.z += leaf.vz * dt

                leaf.angle += (leaf.spin + wander * 1.5 * cos(leaf.phase)) * dt
                leaf.tumble += (2.5 + 0.5 * abs(leaf.spin)) * dt
                leaf.spin *= exp(-1.0 * dt)

                val ground = groundHeight(leaf.x, leaf.z)
                // On landing the leaf keeps 30% of its horizontal speed, stops vertically and gets
                // a random resting angle.
                if (leaf.y <= ground) {
                    leaf.y = ground
                    leaf.grounded = true
                    leaf.vx *= 0.3; leaf.vy = 0.0; leaf.vz *= 0.3
                    leaf.angle = Random.nextDouble(0.0, 2.0 * PI)
                }
            }

            // Faded leaves and leaves beyond 4 units from the trunk axis are removed.
            if (leaf.opacity <= 0.0 || abs(leaf.x) > 4.0 || abs(leaf.z) > 4.0) {
                fallenLeaves.removeAt(i)
            }
        }

        // 30·zoom pixels expressed in tree units.
        val coneReach = zoom * 20.0 * 1.5 / scale
        val pointerSpeed = hypot(velocityX, velocityY)
        for (i in hangingCones.indices) {
            if (!coneVisible[i] || !coneAttached[i]) continue
            val cone = hangingCones[i]
            val b = cone.branch
            // Same pendulum as the leaves, with softer constants and a ±0.8 rad clamp. Hidden and
            // dropped cones are skipped.
            val swing = (cumulativeAngle[b] - prevCumulativeAngle[b]) / dt
            val acceleration = -101.06474906715502 * coneAngle[i] - 3.6191147369354417 * coneAngularVelocity[i] -
                swing * 0.5
            coneAngularVelocity[i] += acceleration * dt
            coneAngle[i] = (coneAngle[i] + coneAngularVelocity[i] * dt).coerceIn(-0.8, 0.8)
            if (!isPointerDown || pointerSpeed <= 0.5) continue
            placePointAtCone(cone)
            projectPoint(pointX, pointY, pointZ)
            val d = hypot(screenX - pointerX, screenY - pointerY)
            // A fast pointer near a cone knocks it loose with a chance that grows with closeness,
            // speed (capped at 3) and dt.
            if (d < coneReach && Random.nextDouble() < (1 - d / coneReach) * (min(pointerSpeed, 3.0) * (dt * 1.5))) {
                dropCone(i)
            }
        }

        for (i in fallenCones.indices.reversed()) {
            val cone = fallenCones[i]
            // The cone's centre rests 0.15 of its length above the ground.
            val ground = groundHeight(cone.x, cone.z) + 0.15 * cone.length

            if (cone.grounded) {
                projectPoint(cone.x, cone.y, cone.z)
                // A fast pointer nudges a lying cone, giving it 40% of the pointer's x speed and
                // 30% of its depth speed.
                if (isPointerDown && pointerSpeed > 0.3 &&
                    hypot(screenX - pointerX, screenY - pointerY) < coneReach) {
                    cone.vx = velocityX * 0.4
                    cone.vy = 0.0
                    cone.vz = -velocityY * 0.3
                }
                val decay = exp(-3.0 * dt)
                cone.vx *= decay
                cone.vz *= decay
                // Tiny speeds are zeroed so isSettled can pass.
                if (abs(cone.vx) < 0.001) cone.vx = 0.0
                if (abs(cone.vz) < 0.001) cone.vz = 0.0
                cone.x += cone.vx * dt
                cone.z += cone.vz * dt
                cone.y = groundHeight(cone.x, cone.z) + 0.15 * cone.length
                // A resting cone rolls onto its side.
                val rest = PI / 2.0 + round((cone.angle - PI / 2.0) / PI) * PI
                cone.angle += min(12.0 * dt, 1.0) * (rest - cone.angle)
                if (abs(rest - cone.angle) < 0.001) cone.angle = rest
            } else {
                // In the air: gravity of 3.2 and linear drag of 0.3 per second, applied to all
                // three components.
                cone.vy -= 3.2 * dt
                val drag = 0.3 * dt
                cone.vx -= drag * cone.vx
                cone.vy -= drag * cone.vy
                cone.vz -= drag * cone.vz
                cone.x += cone.vx * dt
                cone.y += cone.vy * dt
                cone.z += cone.vz * dt
                cone.angle += cone.spin * dt
                // The first ground contact bounces the cone back up at 30% speed and counts a
                // thud. The second contact settles it.
                if (cone.y <= ground) {
                    cone.y = ground

                    if (!cone.bounced) {
                        thudCount++
                        cone.bounced = true; cone.vx *= 0.6; cone.vy *= -0.3; cone.vz *= 0.6; cone.spin *= 0.5
                    } else {
                        cone.grounded = true; cone.vx *= 0.5; cone.vy = 0.0; cone.vz *= 0.5
                    }
                }
            }
            // Cones beyond 4 units from the trunk axis are removed.
            if (abs(cone.x) > 4.0 || abs(cone.z) > 4.0) fallenCones.removeAt(i)
        }

        val visit = squirrelVisit
        if (visit != null) {
            // The labelled run lets the visit end partway through with return@advance.
            run advance@{
                // Speed for each leg, in progress units per beat.
                val speed = when (visit.leg) {
                    SquirrelVisit.Leg.APPROACH -> 1.5
                    SquirrelVisit.Leg.CLIMB -> 1.1
                    SquirrelVisit.Leg.OUT -> 0.9
                    SquirrelVisit.Leg.PERCH -> 1.0
                    SquirrelVisit.Leg.BACK -> 0.9
                    SquirrelVisit.Leg.RETREAT -> 1.5
                    SquirrelVisit.Leg.AWAY -> 1.1 * 1.3
                }
                // Progress grows with speed·dt divided by the beat length in seconds. A slower
                // beat makes the squirrel slower.
                visit.progress += speed * dt / (FcMotion.scaleMillisToBpm(1000.0).toDouble() / 1000.0)
                // A loop rather than an if, so one long step can pass through several legs. The
                // order is APPROACH, CLIMB, OUT, PERCH, BACK, then AWAY. RETREAT or AWAY ending
                // clears the visit.
                while (visit.fraction >= 1.0) {
                    when (visit.leg) {
                        SquirrelVisit.Leg.APPROACH -> visit.startLeg(
                            SquirrelVisit.Leg.CLIMB,
                            0.0,
                            distanceAlongTrunk(visit.branch)
                        )
                        SquirrelVisit.Leg.CLIMB -> visit.startLeg(SquirrelVisit.Leg.OUT, 0.0, visit.perchDistance)
                        SquirrelVisit.Leg.OUT -> visit.startLeg(SquirrelVisit.Leg.PERCH, 0.0, visit.perchDuration)
                        SquirrelVisit.Leg.PERCH -> visit.startLeg(SquirrelVisit.Leg.BACK, visit.perchDistance, 0.0)
                        SquirrelVisit.Leg.BACK -> {
                            val height = distanceAlongTrunk(visit.branch)
                            val capHeight = totalBranchLength() * 0.92
                            // AWAY climbs 0.3 above the branch height, capped at 92% of the trunk.
                            // The outer max keeps the target from falling below the start when the
                            // cap is lower.
                            visit.startLeg(
                                SquirrelVisit.Leg.AWAY, height,
                                max(min(height + 0.3, capHeight), height),
                            )
                        }
                        SquirrelVisit.Leg.RETREAT, SquirrelVisit.Leg.AWAY -> {
                            squirrelVisit = null
                            return@advance
                        }
                    }
                }

                // Fades out over the last 60% of RETREAT and the last 45% of AWAY. At fraction 0.8
                // in AWAY, opacity is 0.2/0.45 ≈ 0.44.
                visit.opacity = when (visit.leg) {
                    SquirrelVisit.Leg.RETREAT -> min((1 - visit.fraction) / 0.6, 1.0)
                    SquirrelVisit.Leg.AWAY -> min((1 - visit.fraction) / 0.45, 1.0)
                    else -> 1.0
                }

                // Ground legs walk along x at depth 0.03 on the mound surface. Trunk legs use
                // visit.value as height along the trunk. Branch legs use the branch distance.
                when (visit.leg) {
                    SquirrelVisit.Leg.APPROACH, SquirrelVisit.Leg.RETREAT -> {
                        pointX = visit.value
                        pointY = groundHeight(visit.value, 0.03)
                        pointZ = 0.03
                    }
                    SquirrelVisit.Leg.CLIMB, SquirrelVisit.Leg.AWAY ->
                        placePointOnTrunk(visit.value, visit.side)
                    else -> {
                        val held = visit.branchDistance
                        // The trunk point is computed first because the pointOnBranch call below
                        // overwrites pointX, pointY and pointZ.
                        placePointOnTrunk(distanceAlongTrunk(visit.branch), visit.side)
                        val trunkX = pointX
                        val trunkY = pointY
                        val trunkZ = pointZ
                        pointOnBranch(held, visit.branch)
                        // Blend from the trunk onto the branch over the first few centimetres.
                        val u = min(held / 0.033, 1.0)
                        pointX = (pointX - trunkX) * u + trunkX
                        pointY = (pointY - trunkY) * u + trunkY
                        pointZ = (pointZ - trunkZ) * u + trunkZ
                    }
                }

                projectPoint(pointX, pointY, pointZ)
                val sx = screenX
                val sy = screenY
                // On the first frame seenX is NaN, so nothing turns or strides until there is a
                // previous position.
                if (!visit.seenX.isNaN()) {
                    if (visit.leg != SquirrelVisit.Leg.PERCH) {
                        val ddx = sx - visit.seenX
                        val ddy = sy - visit.seenY
                        val distance = hypot(ddx, ddy)
                        if (distance > 1e-6) {
                            val ux = ddx / distance
                            val uy = ddy / distance
                            // A reversal sharper than about 107° (dot product below −0.3) flips
                            // facing at once. Smaller changes turn at 30/s toward the direction of
                            // motion.
                            if (visit.forwardX * ux + visit.forwardY * uy < -0.3) {
                                visit.forwardX = ux
                                visit.forwardY = uy
                            } else {
                                val turn = min(30.0 * dt, 1.0)
                                val fx = (ux - visit.forwardX) * turn + visit.forwardX
                                val fy = (uy - visit.forwardY) * turn + visit.forwardY
                                val length = hypot(fx, fy)
                                if (length > 1e-9) {
                                    visit.forwardX = fx / length
                                    visit.forwardY = fy / length
                                }
                            }
                        }
                        // One full stride cycle of 2π for every 0.088 units travelled on screen.
                        // It stays still while perching.
                        visit.stride += distance / 0.08800000000000001 * 2 * PI
                    }
                }
                // Kept in projected units so onPointerMove can hit-test the squirrel against the
                // pointer.
                visit.seenX = sx
                visit.seenY = sy
                visit.magnification = depthScale

                val up = visit.leg == SquirrelVisit.Leg.PERCH
                // While perching, pace eases to 0 and tailLift to 1; on other legs they ease the
                // other way.
                visit.pace += min(12.0 * dt, 1.0) * ((if (up) 0.0 else 1.0) - visit.pace)
                visit.tailLift += min(8.0 * dt, 1.0) * ((if (up) 1.0 else 0.0) - visit.tailLift)
            }
        }

        frame++
        if (isSettled()) {
            running = false
            lastFrameTime = Double.NaN
        }
    }

    fun releasePointer(time: Double) {
        if (!isPointerDown) return
        // A tap lasts under 0.3 s and moves under 10·zoom pixels. Either way the grab is released
        // and running is set.
        val tap = time - pressTime < 0.30 && travel < 10.0 * zoom
        isPointerDown = false
        dragBranch = -1

        if (tap) {
            val tx = pointerX
            val ty = pointerY
            // Branches within 50·zoom pixels get a kick of (0.04 + 0.03·level)·ω in a random
            // direction.
            val reach = zoom * 20.0 * 2.5 / scale
            for (i in 0 until branchCount) {
                if (branchLength[i] <= 0.0005) continue
                closestPointOnBranch(tx, ty, i)
                if (nearestDistance >= reach) continue
                angularVelocity[i] += (branchLevel[i] * 0.03 + 0.04) * swayFrequency[i] *
                        (if (Random.nextBoolean()) 1.0 else -1.0)
            }

            // Leaves within 20·zoom pixels may drop, with chance (1 − d/r)·grip·0.07.
            val plucked = zoom * 20.0 * 1.0 / scale
            for (i in 0 until leafCount) {
                if (!leafAttached[i] || leafWeight[i] <= 0.0) continue
                val leaf = shape.leaves[i]
                placePointAtLeaf(leaf)
                val leafX = pointX
                val leafY = pointY
                val leafZ = pointZ
                projectPoint(leafX, leafY, leafZ)
                val distance = hypot(screenX - tx, screenY - ty)
                val form = leafFormAt(leaf.tone)
                if (distance >= plucked) continue
                if (
                    Random.nextDouble() >= (1 - distance / plucked) * (shape.species.leafHold(form) * 0.07)
                ) continue

                dropLeaf(
                    i, leafX, leafY, leafZ,
                    leaf.angle + branchAngle[leaf.branch] + leafAngle[i],
                    null,
                )
            }

            // Cones within 30·zoom pixels drop with a chance of up to 50%, falling off linearly
            // with distance.
            val conePluck = zoom * 20.0 * 1.5 / scale
            for (i in hangingCones.indices) {
                if (!coneVisible[i] || !coneAttached[i]) continue
                placePointAtCone(hangingCones[i])
                projectPoint(pointX, pointY, pointZ)
                val distance = hypot(screenX - tx, screenY - ty)
                if (distance >= conePluck) continue
                if (Random.nextDouble() >= (1 - distance / conePluck) * 0.5) continue
                dropCone(i)
            }
        }
        running = true
    }

    /**
     * Serves for both press and drag. The first call while the pointer is up is the press;
     * releasePointer ends it.
     */
    fun onPointerMove(position: Offset, time: Double) {
        val x = (position.x - originX) / scale
        val y = (originY - position.y) / scale
        if (isPointerDown) {
            // Velocity is an average with weight 0.6 on the new reading. Gaps are floored at 1/240
            // s so back-to-back events do not spike it.
            val dt = max(time - lastMoveTime, 1.0 / 240.0)
            velocityX = velocityX * 0.4 + 0.6 * ((x - pointerX) / dt)
            velocityY = velocityY * 0.4 + 0.6 * ((y - pointerY) / dt)
            // Travel is counted in pixels, matching the tap threshold in releasePointer.
            travel += scale * hypot(x - pointerX, y - pointerY)
        } else {
            pressTime = time
            travel = 0.0
            velocityX = 0.0
            velocityY = 0.0
            val reach = pixelReach()
            var bestBranch = -1
            var bestDistance = Double.POSITIVE_INFINITY
            var bestParameter = 0.0
            // Grabs the nearest branch whose half-width plus the pointer radius covers the press.
            // dragBranch stays −1 if none does.
            for (i in 0 until branchCount) {
                if (branchLength[i] <= 0.0005) continue
                closestPointOnBranch(x, y, i)
                if (nearestDistance >= branchWidthAt(nearestParameter, i) + reach) continue
                if (nearestDistance >= bestDistance) continue
                bestBranch = i
                bestDistance = nearestDistance
                bestParameter = nearestParameter
            }
            dragBranch = bestBranch
            dragParameter = bestParameter

            // Touching the squirrel scares it away.
            val visit = squirrelVisit
            // A press within the pointer radius plus 0.055 of the squirrel scares it. On the
            // ground it retreats to its start, on the trunk it runs up, on a branch it heads back.
            // AWAY and RETREAT are left as they are.
            if (visit != null && !visit.seenX.isNaN() &&
                hypot(visit.seenX - x, visit.seenY - y) < pixelReach() + 0.055
            ) {
                when (visit.leg) {
                    SquirrelVisit.Leg.APPROACH -> visit.startLeg(
                        SquirrelVisit.Leg.RETREAT, visit.value, visit.startX
                    )
                    SquirrelVisit.Leg.CLIMB -> {
                        val height = visit.value
                        val capHeight = totalBranchLength() * 0.92
                        visit.startLeg(
                            SquirrelVisit.Leg.AWAY, height,
                            max(min(height + 0.3, capHeight), height),
                        )
                    }
                    SquirrelVisit.Leg.OUT, SquirrelVisit.Leg.PERCH ->
                        visit.startLeg(SquirrelVisit.Leg.BACK, visit.branchDistance, 0.0)
                    else -> Unit
                }
            }
        }
        pointerX = x
        pointerY = y
        isPointerDown = true
        lastMoveTime = time
        running = true
    }

    /**
     * Pixel mapping with y flipped, the inverse of the conversion in onPointerMove.
     */
    fun toScreenX(x: Double): Float = (originX + x * scale).toFloat()
    fun toScreenY(y: Double): Float = (originY - y * scale).toFloat()

    /**
     * Places the point on top of the branch surface, half the interpolated width above the axis.
     * layer is clamped to the grown length, and a zero-length branch gives its joint.
     */
    fun pointOnBranch(layer: Double, i: Int) {
        val clamped = min(layer, branchLength[i])
        val fraction = if (branchLength[i] > 0.0) clamped / branchLength[i] else 0.0
        val radius = ((tipWidth[i] - baseWidth[i]) * fraction + baseWidth[i]) / 2
        pointX = jointX[i] + clamped * dirX[i]
        pointY = jointY[i] + clamped * dirY[i] + radius
        pointZ = jointZ[i] + clamped * dirZ[i]
    }

    /**
     * Projects the target onto the projected segment and clamps the fraction to 0–1. For a segment
     * from (0,0) to (1,0) and target (0.5, 0.2), u is 0.5 and the distance is 0.2. A zero-length
     * segment uses its start.
     */
    fun closestPointOnBranch(tx: Double, ty: Double, i: Int) {
        val dx = tipScreenX[i] - startScreenX[i]
        val dy = tipScreenY[i] - startScreenY[i]
        val length2 = dx * dx + dy * dy
        val u = if (length2 > 0.0) (((tx - startScreenX[i]) * dx + (ty - startScreenY[i]) * dy) / length2).coerceIn(0.0, 1.0) else 0.0
        nearestParameter = u
        nearestX = startScreenX[i] + u * dx
        nearestY = startScreenY[i] + u * dy
        nearestDistance = hypot(tx - nearestX, ty - nearestY)
    }

    // Half of the projected branch width at the given fraction along the branch.
    fun branchWidthAt(parameter: Double, i: Int): Double {
        // The perspective factor makes branches nearer the camera look wider.
        val bottom = baseWidth[i] * depthAtJoint[i]
        val top = tipWidth[i] * depthAtTip[i]
        return ((top - bottom) * parameter + bottom) / 2
    }

    /**
     * Settled means no pointer, no wind or pending gust, no squirrel, every spring below its
     * threshold, and every fallen piece at rest. A fading snow leaf keeps the tree unsettled until
     * it is removed.
     */
    fun isSettled(): Boolean {
        if (isPointerDown || gustQueue.isNotEmpty() || gust != null || windStrength != 0.0) return false
        if (squirrelVisit != null) return false
        for (i in 0 until branchCount) {
            if (abs(angleOffset[i]) > 0.0001 || abs(angularVelocity[i]) > 0.001) return false
        }
        for (i in 0 until leafCount) {
            if (!leafAttached[i] || leafWeight[i] <= 0.0) continue
            if (abs(leafAngle[i]) > 0.001 || abs(leafAngularVelocity[i]) > 0.01) return false
        }
        for (i in hangingCones.indices) {
            if (abs(coneAngle[i]) > 0.001 || abs(coneAngularVelocity[i]) > 0.01) return false
        }
        for (cone in fallenCones) {
            val rest = PI / 2.0 + round((cone.angle - PI / 2.0) / PI) * PI
            // A lying cone must also have reached its side-on resting angle.
            if (!cone.grounded || abs(cone.vx) > 0.001 || abs(cone.vz) > 0.001 || abs(cone.angle - rest) > 0.001)
                return false
        }
        for (leaf in fallenLeaves) {
            if (!leaf.grounded || abs(leaf.vx) >= 0.001 || abs(leaf.vz) >= 0.001 || leaf.opacity < 1.0)
                return false
        }
        return true
    }

    /**
     * Places the point on the branch axis at the leaf's attachment, clamped to the grown length.
     */
    fun placePointAtLeaf(leaf: RelationshipTreeShape.Leaf) {
        val branch = leaf.branch
        val attach = min(leaf.attachment, branchLength[branch])
        pointX = jointX[branch] + attach * dirX[branch]
        pointY = jointY[branch] + attach * dirY[branch]
        pointZ = jointZ[branch] + attach * dirZ[branch]
    }

    fun leafFormAt(index: Int): LeafForm =
        shape.species.leafForm(season, index)

    // Perspective projection with the camera tilted down and 6 units away.
    fun projectPoint(x: Double, y: Double, z: Double) {
        val distance = 6.0
        // Depth is 6 minus the point's offset toward the tilted camera. The origin gets a factor
        // of 1. A point at z = 0.5 has depth 6 − 0.483 = 5.517 and a factor of about 1.088.
        val depth = distance - (y * tiltSin + z * tiltCos)
        val perspective = distance / depth
        depthScale = perspective
        screenX = x * perspective
        screenY = (y * tiltCos - z * tiltSin) * perspective
    }

    /**
     * A null magnitude queues a calm. It is ignored when nothing is blowing or queued. Every entry
     * arrives two beats later.
     */
    fun enqueueGust(magnitude: Double?, currentTime: Double) {
        if (magnitude == null && gustQueue.isEmpty() && gust == null) return
        val arrival = currentTime + FcMotion.scaleMillisToBpm(1000.0).toDouble() / 1000.0 * 2.0
        gustQueue.addLast(Pair(arrival, magnitude ?: Double.NaN))
        running = true
    }

    /**
     * A 20-pixel pointer radius, scaled by zoom and converted to tree units.
     */
    fun pixelReach() = 20.0 * zoom / scale

    /**
     * A cosine mound: crownHeight at the centre, 0 at reachRadius and beyond. Halfway out the
     * height is crownHeight·cos(π/4), about 0.71·crownHeight.
     */
    fun groundHeight(x: Double, z: Double): Double {
        val distance = sqrt(z * z + x * x) / reachRadius
        if (distance >= 1) return 0.0
        return crownHeight * cos(distance * PI / 2)
    }

    fun setGrowthTime(time: Double) {
        growthTime = time
        // Maturity is the fraction of maturityAge reached, capped at 1. Girth scales every width
        // from 0.45 to 1.0 with it.
        val maturity = min(time / shape.maturityAge, 1.0)

        val girth = 0.45 + 0.55 * maturity
        for (i in shape.branches.indices) {
            val branch = shape.branches[i]
            // Each branch grows over one time unit after its birth. Length follows progress^0.8,
            // so half progress gives about 57% of the length.
            val progress = (growthTime - branch.birth).coerceIn(0.0, 1.0)
            branchLength[i] = branch.length * progress.pow(0.8)
            val blend = (progress * 0.6 + 0.4) * girth
            baseWidth[i] = branch.baseWidth * blend
            tipWidth[i] = branch.tipWidth * blend
            // Stiffness is 3000·(0.0065/width)^5.5 with width floored at 0.003, capped at 6000. A
            // width of 0.0065 gives 3000, and anything narrower than about 0.0057 hits the cap.
            stiffness[i] = min(30.0 * 100.0 * Math.pow(0.0065 / max(baseWidth[i], 0.003), 5.5), 6000.0)
        }

        reachRadius = 0.11 + 0.13 * maturity
        crownHeight = 0.04 + 0.05 * maturity
        // Outline of the mound: lowest projected point of each slice, then the far rim back.
        val outline = ArrayList<Offset>()
        val canopy = ArrayList<Offset>()
        // For each of 25 slices across x, scans 17 depth samples on the mound surface for the
        // lowest projected point. The far rim is then collected at z = +z. This uses projectPoint,
        // so it overwrites the screen scratch fields.
        for (a in 0..24) {
            val x = -reachRadius * cos(a * PI / 24)
            val z = sqrt(max(reachRadius * reachRadius - x * x, 0.0))
            projectPoint(x, 0.0, -z)
            var lowestX = screenX
            var lowestY = screenY
            for (s in 0..16) {
                val sampleZ = (2.0 * s / 16 - 1) * z
                projectPoint(x, groundHeight(x, sampleZ), sampleZ)
                if (screenY > lowestY) {
                    lowestX = screenX
                    lowestY = screenY
                }
            }
            outline.add(Offset(lowestX.toFloat(), lowestY.toFloat()))
            projectPoint(x, 0.0, z)
            canopy.add(Offset(screenX.toFloat(), screenY.toFloat()))
        }
        cloudPoints = outline + canopy.reversed()
    }

    /**
     * Gives every grown branch a random push of 0.012 + 0.018·level times its ω, always in the
     * same direction. Each hanging leaf gets a random spin.
     */
    fun jitterBranches() {
        for (i in 0 until branchCount) {
            if (branchLength[i] <= 0.0) continue
            val strength = 0.012 + 0.018 * branchLevel[i]
            angularVelocity[i] += strength * swayFrequency[i] * Random.nextDouble(0.7, 1.1)
        }
        for (i in 0 until leafCount) {
            if (!leafAttached[i] || leafWeight[i] <= 0.0) continue
            leafAngularVelocity[i] += Random.nextDouble(-2.0, 2.0)
        }
        running = true
    }

    /**
     * amount 0 gives a growth time of 1.6, and amount 1 gives maturityAge; values outside 0–1
     * are clamped for growth but not for the leaf and cone checks.
     */
    fun updateSeason(amount: Double, season: RealWorldSeason) {
        this.season = season
        seasonLevel = amount
        setGrowthTime((shape.maturityAge - 1.6) * amount.coerceIn(0.0, 1.0) + 1.6)

        // A leaf shows only if its density is below the species' density for the season, raised
        // slightly by amount. It then unfolds over 0.4 after birth and fades over the 0.6 before
        // shed.
        val retained = shape.species.leafDensity(season) * (0.85 + 0.15 * amount)
        for (i in shape.leaves.indices) {
            val leaf = shape.leaves[i]
            val unfolding = ((growthTime - leaf.birth) / 0.4).coerceIn(0.0, 1.0)
            val falling = ((leaf.shed - growthTime) / 0.6).coerceIn(0.0, 1.0)
            leafWeight[i] = if (leaf.density < retained) unfolding * falling else 0.0
        }

        // Only attached leaves count, so dropped leaves keep adding no wind force after regrowth.
        branchLeafWeight.fill(0.0)
        for (i in shape.leaves.indices) {
            if (leafAttached[i]) branchLeafWeight[shape.leaves[i].branch] += leafWeight[i]
        }
        totalLeafWeight = branchLeafWeight.sum()
        updateBranchGeometry()

        for (i in hangingCones.indices) {
            val cone = hangingCones[i]
            // A cone shows only in cone seasons, from amount 0.55 upward, once its branch has
            // grown past the attachment point. A hidden cone's swing is reset.
            val visible = shape.species.dropsCones(season) && amount >= 0.55 && branchLength[cone.branch] >= cone.attachment
            coneVisible[i] = visible
            if (!visible) {
                coneAngle[i] = 0.0
                coneAngularVelocity[i] = 0.0
            }
        }
        var reach: Double? = null
        for (i in 0 until branchCount) {
            val tip = hypot(jointX[i] + branchLength[i] * dirX[i], jointZ[i] + branchLength[i] * dirZ[i])
            reach = if (reach == null) tip else max(reach, tip)
        }
        extent = reach ?: 0.0
        frame++
    }

    fun updateBranchGeometry() {
        for (i in 0 until branchCount) {
            val branch = shape.branches[i]
            // Parents must be processed before children. The rotation turns the rest direction
            // clockwise by restAngle in x–y and keeps z.
            val parentRest = if (branch.parent >= 0) restAngle[branch.parent] else 0.0
            restAngle[i] = parentRest + angleOffset[i]
            val dx = branch.restDirection.x
            val dy = branch.restDirection.y
            val direct = cos(restAngle[i])
            val perpendicular = sin(restAngle[i])
            dirX[i] = direct * dx + perpendicular * dy
            dirY[i] = -perpendicular * dx + direct * dy
            dirZ[i] = branch.restDirection.z

            if (branch.parent < 0) {
                // The root stands at the mound's peak.
                jointX[i] = 0.0; jointY[i] = crownHeight; jointZ[i] = 0.0
            } else {
                // Children attach at the shape's attachment distance, clamped to the parent's
                // grown length, so a short young parent carries its children at its tip.
                val attach = min(branch.attachment, branchLength[branch.parent])
                jointX[i] = jointX[branch.parent] + attach * dirX[branch.parent]
                jointY[i] = jointY[branch.parent] + attach * dirY[branch.parent]
                jointZ[i] = jointZ[branch.parent] + attach * dirZ[branch.parent]
            }

            projectPoint(jointX[i], jointY[i], jointZ[i])
            startScreenX[i] = screenX
            startScreenY[i] = screenY
            depthAtJoint[i] = depthScale
            projectPoint(
                jointX[i] + branchLength[i] * dirX[i],
                jointY[i] + branchLength[i] * dirY[i],
                jointZ[i] + branchLength[i] * dirZ[i],
            )
            tipScreenX[i] = screenX
            tipScreenY[i] = screenY
            depthAtTip[i] = depthScale
            // A point 0.01 along the branch is projected to measure the screen angle right at the
            // joint.
            projectPoint(jointX[i] + 0.01 * dirX[i], jointY[i] + 0.01 * dirY[i], jointZ[i] + 0.01 * dirZ[i])
            branchAngle[i] = atan2(screenX - startScreenX[i], screenY - startScreenY[i])
        }
    }

    /**
     * For the branch and each ancestor, adds the negative 2D cross product of the lever from that
     * ancestor's projected joint with the force. A downward pull on a branch pointing right
     * therefore gives a positive, drooping torque.
     */
    fun applyForceAlongChain(forceX: Double, forceY: Double, pointX: Double, pointY: Double, branch: Int) {
        var current = branch
        while (current >= 0) {
            val rx = pointX - startScreenX[current]
            val ry = pointY - startScreenY[current]

            forceAccum[current] -= rx * forceY - ry * forceX
            current = parentIndex[current]
        }
    }

    /**
     * Hangs the cone from the underside, half the interpolated width below the axis.
     */
    fun placePointAtCone(cone: HangingCone) {
        val branch = cone.branch
        val attach = min(cone.attachment, branchLength[branch])
        val fraction = if (branchLength[branch] > 0.0) attach / branchLength[branch] else 0.0
        val radius = ((tipWidth[branch] - baseWidth[branch]) * fraction + baseWidth[branch]) / 2
        pointX = jointX[branch] + attach * dirX[branch]
        pointY = jointY[branch] + attach * dirY[branch] - radius
        pointZ = jointZ[branch] + attach * dirZ[branch]
    }

    fun dropCone(index: Int) {
        coneAttached[index] = false
        val cone = hangingCones[index]
        val angle = coneAngle[index]
        placePointAtCone(cone)
        // The falling cone starts at its centre: half its length down from the attachment, along
        // its current swing angle.
        val startX = pointX + cone.length * sin(angle) / 2.0
        val startY = pointY - cone.length * cos(angle) / 2.0
        val startZ = pointZ
        fallenCones.add(
            FallenCone(
                x = startX,
                y = startY,
                z = startZ,
                vx = 0.15 * velocityX + Random.nextDouble(-0.05, 0.05),
                vz = Random.nextDouble(-0.05, 0.05),
                angle = angle,
                spin = Random.nextDouble(-4.0, 4.0),
                length = cone.length,
            )
        )
        coneAngle[index] = 0.0
        coneAngularVelocity[index] = 0.0
    }

    /**
     * Removes the leaf's weight from its branch and the total, so wind and gust shedding stop
     * counting it. Without drift it inherits a quarter of the pointer velocity and a small lift.
     */
    fun dropLeaf(leafIndex: Int, startX: Double, startY: Double, startZ: Double, fallAngle: Double, drift: DoubleArray?) {
        leafAttached[leafIndex] = false
        val leaf = shape.leaves[leafIndex]
        val branch = leaf.branch
        branchLeafWeight[branch] -= leafWeight[leafIndex]
        totalLeafWeight -= leafWeight[leafIndex]
        fallenLeaves.add(
            FallenLeaf(
                x = startX, y = startY, z = startZ,
                vx = (if (drift != null) drift[0] else 0.25 * velocityX) + Random.nextDouble(-0.1, 0.1),
                vy = (if (drift != null) drift[1] else 0.05 + 0.25 * velocityY),
                vz = Random.nextDouble(-0.1, 0.1),
                angle = fallAngle,
                spin = Random.nextDouble(-5.0, 5.0),
                phase = Random.nextDouble(0.0, 2.0 * PI),
                tumble = Random.nextDouble(0.0, 2.0 * PI),
                length = leaf.length, tone = leaf.tone,
            )
        )
        // Keep the pile on the ground bounded by dropping the oldest grounded leaf.
        val piled = fallenLeaves.indices.filter { fallenLeaves[it].grounded }
        // At most one leaf is removed per drop: the grounded leaf earliest in the list, which is
        // normally the first to land among those still present.
        if (piled.size > 600) fallenLeaves.removeAt(piled.first())
    }

    fun appendConePath(path: Path, shadePath: Path, cx: Double, cy: Double, ux: Double, uy: Double, length: Double) {
        // Builds a local frame along and across the cone axis, scaled by length. The lateral y
        // component equals ux·length, the same value as alongX.
        val alongX = ux * length
        val acrossX = -uy * length
        val alongY = uy * length
        fun px(longitudinal: Double, lateral: Double) =
            toScreenX(cx + alongX * longitudinal + acrossX * lateral)
        fun py(longitudinal: Double, lateral: Double) =
            toScreenY(cy + alongY * longitudinal + alongX * lateral)

        // A lens from a blunt base 0.24 wide to a point at the far end, drawn with two cubic
        // curves.
        path.moveTo(px(0.0, -0.12), py(0.0, -0.12))
        path.cubicTo(px(0.2, -0.42), py(0.2, -0.42), px(0.85, -0.30), py(0.85, -0.30), px(1.0, 0.0), py(1.0, 0.0))
        path.cubicTo(px(0.85, 0.30), py(0.85, 0.30), px(0.20, 0.42), py(0.20, 0.42), px(0.0, 0.12), py(0.0, 0.12))
        path.close()

        // Three chevron scale marks at 30%, 52% and 74% of the length, each narrower toward the
        // tip.
        for (t in doubleArrayOf(0.30, 0.52, 0.74)) {
            val half = 0.28 * (1 - 0.6 * t)
            shadePath.moveTo(px(t, -half), py(t, -half))
            shadePath.lineTo(px(t + 0.08, 0.0), py(t + 0.08, 0.0))
            shadePath.lineTo(px(t, half), py(t, half))
        }
    }

    /**
     * Snow is drawn as a flat ellipse 0.8 leaf sizes wide, centred slightly above the attachment.
     * Other forms get a tip vector turned by sway from +y and a perpendicular side vector whose
     * sign picks the bulge side.
     */
    fun appendLeafPath(path: Path, atX: Double, atY: Double, sway: Double, size: Double, tone: Int, side: Double) {
        if (size <= 0.001) return
        val form = leafFormAt(tone)
        if (form == LeafForm.SNOW) {
            val cx = toScreenX(atX)
            val cy = toScreenY(atY + size * 0.15)
            val radiusX = (size * 0.4 * scale).toFloat()
            val radiusY = radiusX * 0.6f
            path.addOval(Rect(cx - radiusX, cy - radiusY, cx + radiusX, cy + radiusY)); return
        }
        val tipX = size * sin(sway) * form.lengthScale
        val tipY = size * cos(sway) * form.lengthScale
        appendLeafShape(form, path, atX, atY, tipX, tipY, tipY * side, -tipX * side)
    }

    fun appendLeafShape(form: LeafForm, path: Path, atX: Double, atY: Double, tipX: Double, tipY: Double, sideX: Double, sideY: Double) {
        // The side vector scaled by the form's bulge sets how far the edges bow out.
        val cx = sideX * form.bulge
        val cy = sideY * form.bulge
        // FAN: a straight stalk to 30% of the tip vector, then a fan whose widest points sit at
        // 45% beyond it, closed by a curve through the tip.
        if (form == LeafForm.FAN) {
            val heart = 0.3
            val hx = atX + tipX * heart
            val hy = atY + tipY * heart
            path.moveTo(toScreenX(atX), toScreenY(atY))
            path.lineTo(toScreenX(hx), toScreenY(hy))
            path.lineTo(toScreenX(hx + tipX * 0.45 - cx), toScreenY(hy + tipY * 0.45 - cy))
            path.quadraticBezierTo(
                toScreenX(hx + tipX), toScreenY(hy + tipY),
                toScreenX(hx + tipX * 0.45 + cx), toScreenY(hy + tipY * 0.45 + cy),
            )
            path.lineTo(toScreenX(hx), toScreenY(hy))
            path.close(); return
        }

        // Other forms use two quadratic curves through mid-points pushed out on opposite sides,
        // joining base to tip and back.
        val middleX = atX + tipX * 0.5
        val middleY = atY + tipY * 0.5
        path.moveTo(toScreenX(atX), toScreenY(atY))
        path.quadraticBezierTo(toScreenX(middleX + cx), toScreenY(middleY + cy), toScreenX(atX + tipX), toScreenY(atY + tipY))
        path.quadraticBezierTo(toScreenX(middleX - cx), toScreenY(middleY - cy), toScreenX(atX), toScreenY(atY))
        path.close()
    }

    /**
     * Projects the lying leaf's centre and draws it flat. Vertical components are multiplied by
     * tiltSin so the leaf looks seen from above at the camera tilt.
     */
    fun appendFallenLeafPath(path: Path, leaf: FallenLeaf, size: Double, tone: Int) {
        projectPoint(leaf.x, leaf.y, leaf.z)
        val cx = screenX
        val cy = screenY
        val perspective = depthScale
        val form = leafFormAt(tone)
        val pitchSkew = tiltSin
        if (form == LeafForm.SNOW) {
            val cxPixels = toScreenX(cx)
            val cyPixels = toScreenY(cy)
            val rx = (0.42 * size * perspective * scale).toFloat()
            val ry = (rx * pitchSkew).toFloat()
            path.addOval(Rect(cxPixels - rx, cyPixels - ry, cxPixels + rx, cyPixels + ry)); return
        }
        // Length shrinks with perspective, so leaves farther back look smaller.
        val length = form.lengthScale * (perspective * size)
        appendLeafShape(
            form, path, cx, cy,
            cos(leaf.angle) * length, -sin(leaf.angle) * pitchSkew * length,
            -sin(leaf.angle) * length, -cos(leaf.angle) * pitchSkew * length,
        )
    }

    fun drawFallenCones(scope: DrawScope, cones: List<FallenCone>, colors: TreeColors) {
        if (cones.isEmpty()) return
        val coneFaces = Path()
        val coneStrokes = Path()
        for (cone in cones) {
            projectPoint(cone.x, cone.y, cone.z)
            val ux = sin(cone.angle)
            val uy = -cos(cone.angle)
            // Shifts the outline's start half a length back along the axis, so the cone is centred
            // on its position.
            val length = cone.length * depthScale
            val tipX = screenX - length * ux / 2.0
            val tipY = screenY - length * uy / 2.0
            appendConePath(coneFaces, coneStrokes, tipX, tipY, ux, uy, length)
        }
        scope.drawPath(coneFaces, color = colors.cone)
        // Stroke width is at least 0.5·zoom pixels.
        scope.drawPath(
            coneStrokes, color = colors.coneShade,
            style = Stroke(width = max(0.0025 * scale, zoom * 0.5).toFloat()),
        )
    }

    /**
     * Draws only cones whose hanging point lies on the requested side of z = 0. Back-facing cones
     * are filled in the shade colour with no marks, the front ones in cone colour with shade
     * marks.
     */
    fun drawHangingCones(scope: DrawScope, backFacing: Boolean, colors: TreeColors) {
        val coneFaces = Path()
        val coneStrokes = Path()
        for (i in hangingCones.indices) {
            if (!coneVisible[i] || !coneAttached[i]) continue
            val cone = hangingCones[i]
            placePointAtCone(cone)
            if ((pointZ < 0) != backFacing) continue
            projectPoint(pointX, pointY, pointZ)
            val angle = coneAngle[i]
            val ux = sin(angle)
            val uy = -cos(angle)
            appendConePath(coneFaces, coneStrokes, screenX, screenY, ux, uy, cone.length * depthScale)
        }
        if (backFacing) {
            scope.drawPath(coneFaces, color = colors.coneShade)
        } else {
            scope.drawPath(coneFaces, color = colors.cone)
            scope.drawPath(
                coneStrokes, color = colors.coneShade,
                style = Stroke(width = max(0.0025 * scale, zoom * 0.5).toFloat()),
            )
        }
    }
}
