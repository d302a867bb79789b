/*
 * Draws one frame of the simulated tree into a Compose DrawScope: a ground oval and shaded mound,
 * fallen leaves, the attached leaves split into passes behind and in front of the branches,
 * hanging and fallen cones, and an optional squirrel. Positions come from the simulation's
 * projectPoint, which leaves its result in sim.screenX and sim.screenY (and sets depthScale), so
 * each read must follow the matching call. The order of the draw calls sets the layering from
 * ground to squirrel. Leaves are gathered into one path per foliage tone so each tone takes a
 * single draw call.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/** Draws the simulated tree into the scope. */
internal class TreeCanvasDrawer(
    private val simulation: RelationshipTreeSimulation,
    private val colors: TreeColors,
    private val ovalColor: Color
) : (DrawScope) -> Unit {

    /**
     * Copies the simulation's per-branch arrays and leaf state into locals once, so every pass
     * below reads the same values.
     */
    override fun invoke(scope: DrawScope) {
        val sim = simulation
        // Reading the frame ties this drawing to it.
        sim.frame
        val startScreenX = sim.startScreenX
        val startScreenY = sim.startScreenY
        val tipScreenX = sim.tipScreenX
        val tipScreenY = sim.tipScreenY
        val branchAngle = sim.branchAngle
        val leafGrowth = sim.leafWeight
        val leafAngle = sim.leafAngle
        val fallenLeaves = sim.fallenLeaves
        val fallenCones = sim.fallenCones
        // The ground oval's radius in world units; pixelPerUnit turns it into pixels below.
        val baseRadius = 0.8 * sim.extent
        // Projects the world origin; rootX and rootY are read back from sim.screenX and
        // sim.screenY.
        sim.projectPoint(0.0, 0.0, 0.0)
        val rootX = sim.toScreenX(sim.screenX)
        val rootY = sim.toScreenY(sim.screenY)
        val pixelPerUnit = sim.scale
        // The oval is flattened by the tilt: with extent 10 and tiltSin 0.5, baseRadius is 8 and
        // this is 4, giving a 16 by 8 unit oval before scaling.
        val ellipseRadiusY = baseRadius * RelationshipTreeSimulation.tiltSin
        // Drawn first, so everything else lies over it.
        scope.drawOval(
            color = ovalColor,
            topLeft = Offset(
                x = (rootX - baseRadius * pixelPerUnit).toFloat(),
                y = (rootY - baseRadius * RelationshipTreeSimulation.tiltSin * pixelPerUnit).toFloat()
            ),
            size = Size(
                width = (2.0 * baseRadius * pixelPerUnit).toFloat(),
                height = (2.0 * ellipseRadiusY * pixelPerUnit).toFloat()
            )
        )
        // The mound under the tree, shaded by a gradient from its top to its edge.
        if (sim.cloudPoints.isNotEmpty()) {
            // The mound outline joins cloudPoints in order: the first point moves, the rest draw
            // lines, and close() joins the last back to the first.
            val cloudOutline = Path()
            sim.cloudPoints.forEachIndexed { index, point ->
                if (index == 0) {
                    cloudOutline.moveTo(sim.toScreenX(point.x.toDouble()), sim.toScreenY(point.y.toDouble()))
                } else {
                    cloudOutline.lineTo(sim.toScreenX(point.x.toDouble()), sim.toScreenY(point.y.toDouble()))
                }
            }
            cloudOutline.close()
            // The gradient runs from the projected crown top to a projected point at reachRadius
            // along the depth axis.
            sim.projectPoint(0.0, sim.crownHeight, 0.0)
            val moundTop = Offset(sim.toScreenX(sim.screenX), sim.toScreenY(sim.screenY))
            sim.projectPoint(0.0, 0.0, sim.reachRadius)
            val moundEdge = Offset(sim.toScreenX(sim.screenX), sim.toScreenY(sim.screenY))
            scope.drawPath(
                path = cloudOutline,
                brush = Brush.linearGradient(
                    listOf(colors.mound, colors.moundShade),
                    start = moundTop,
                    end = moundEdge
                )
            )
        }
        // At least 1, so the tone modulo below never divides by zero.
        val foliageCount = max(colors.foliage.size, 1)
        // Scales every leaf length by season: a leaf of length 2.0 is drawn 1.7 long in spring and
        // 2.2 in winter.
        val seasonLengthScale: Double = when (sim.season) {
            RealWorldSeason.SPRING -> 0.85
            RealWorldSeason.WINTER -> 1.1
            else -> 1.0
        }
        // One path per tone for settled fallen leaves, for leaves behind the trunk and
        // for leaves in front of it.
        val groundLeafPaths = Array(foliageCount) { Path() }
        val backLeafPaths = Array(foliageCount) { Path() }
        val frontLeafPaths = Array(foliageCount) { Path() }
        // Only grounded leaves at full opacity go into the batched paths, since one path can carry
        // only one alpha.
        for (leaf in fallenLeaves) {
            if (leaf.grounded && leaf.opacity >= 1.0) {
                // Tones wrap around the palette: tone 5 with three colours uses colour 2.
                val tone = leaf.tone % foliageCount
                simulation.appendFallenLeafPath(groundLeafPaths[tone], leaf, leaf.length * seasonLengthScale, tone)
            }
        }
        for (tone in 0 until foliageCount) {
            scope.drawPath(groundLeafPaths[tone], colors.foliage[tone])
        }
        // Fading leaves are drawn one at a time with their own alpha.
        for (leaf in fallenLeaves) {
            // Any leaf below full opacity, grounded or not, gets its own path and alpha here.
            if (leaf.opacity < 1.0) {
                val tone = leaf.tone % foliageCount
                val path = Path()
                simulation.appendFallenLeafPath(path, leaf, leaf.length * seasonLengthScale, tone)
                scope.drawPath(
                    path = path,
                    color = colors.foliage[tone],
                    alpha = leaf.opacity.toFloat().coerceIn(0f, 1f)
                )
            }
        }
        // Grounded cones are drawn under the tree; airborne ones are drawn near the end, over the
        // front leaves.
        sim.drawFallenCones(scope, fallenCones.filter { it.grounded }, colors)
        // Leaves that are detached or have no growth are skipped; leafAttached and leafGrowth
        // share the indexing of shape.leaves.
        sim.shape.leaves.forEachIndexed { leafIndex, leaf ->
            if (!sim.leafAttached[leafIndex] || leafGrowth[leafIndex] <= 0.0) return@forEachIndexed
            // Sets sim.pointX, pointY and pointZ for the leaf; the depth is kept to choose the
            // pass.
            sim.placePointAtLeaf(leaf)
            val leafDepth = sim.pointZ
            sim.projectPoint(sim.pointX, sim.pointY, leafDepth)
            val tone = leaf.tone % foliageCount
            // Final angle is the branch angle plus the leaf's own angle plus its current offset in
            // leafAngle.
            val orientation = branchAngle[leaf.branch] + leaf.angle + leafAngle[leafIndex]
            // For example, length 2.0 in autumn at growth 0.5 and depthScale 1.2 gives 1.2.
            val leafLength = leaf.length * seasonLengthScale * leafGrowth[leafIndex] *
                sim.depthScale
            // Leaves with negative depth go to the pass drawn before the trunk.
            sim.appendLeafPath(
                if (leafDepth < 0.0) backLeafPaths[tone] else frontLeafPaths[tone],
                sim.screenX, sim.screenY, orientation, leafLength, tone, 1.0
            )
        }
        // Leaves still in the air join the front pass, scaled by their tumble.
        for (leaf in fallenLeaves) {
            // The last argument narrows the leaf by its tumble, floored at 0.15 so an edge-on leaf
            // stays visible: tumble of π/2 gives 0.15, tumble 0 gives 1.
            if (!leaf.grounded) {
                sim.projectPoint(leaf.x, leaf.y, leaf.z)
                val tone = leaf.tone % foliageCount
                sim.appendLeafPath(
                    frontLeafPaths[tone], sim.screenX, sim.screenY, leaf.angle,
                    leaf.length * seasonLengthScale * sim.depthScale, tone,
                    max(abs(cos(leaf.tumble)), 0.15)
                )
            }
        }
        // Back leaves are drawn before the branches so the bark covers them.
        for (tone in 0 until foliageCount) {
            // Snow-form tones keep the plain foliage colour; the others are shaded.
            val leafColor = if (sim.leafFormAt(tone) == LeafForm.SNOW) colors.foliage[tone]
            else colors.shadedFoliage[tone]
            scope.drawPath(backLeafPaths[tone], leafColor)
        }
        // Hanging cones are drawn twice, with true before the branches and with false after them.
        sim.drawHangingCones(scope, true, colors)
        // Each branch is a quad tapering from its start width to its tip width, with a
        // disc at the tip.
        val trunkPath = Path()
        val capPath = Path()
        val branchCount = sim.branchCount
        for (i in 0 until branchCount) {
            // Branches of length 0.0005 or less get neither a quad nor a tip disc.
            if (sim.branchLength[i] <= 0.0005) continue
            // Both long edges are offset from the centre line along (cos, −sin) of the branch
            // angle, in the same direction at both ends.
            val cosA = cos(branchAngle[i])
            val sinA = -sin(branchAngle[i])
            // Widths are the end-to-end diameters, so the half-width is half.
            val startHalf = sim.baseWidth[i] * sim.depthAtJoint[i] / 2.0
            val tipHalf = sim.tipWidth[i] * sim.depthAtTip[i] / 2.0
            // The corners go start plus, tip plus, tip minus, start minus, so the quad's outline
            // never crosses itself.
            trunkPath.moveTo(
                sim.toScreenX(startScreenX[i] + startHalf * cosA),
                sim.toScreenY(startScreenY[i] + startHalf * sinA)
            )
            trunkPath.lineTo(
                sim.toScreenX(tipScreenX[i] + tipHalf * cosA),
                sim.toScreenY(tipScreenY[i] + tipHalf * sinA)
            )
            trunkPath.lineTo(
                sim.toScreenX(tipScreenX[i] - tipHalf * cosA),
                sim.toScreenY(tipScreenY[i] - tipHalf * sinA)
            )
            trunkPath.lineTo(
                sim.toScreenX(startScreenX[i] - startHalf * cosA),
                sim.toScreenY(startScreenY[i] - startHalf * sinA)
            )
            trunkPath.close()
            // The disc radius is the tip half-width converted with the scale, so the disc is as
            // wide as the branch tip and hides the join with the next branch.
            val capRadius = (pixelPerUnit * tipHalf).toFloat()
            capPath.addOval(
                Rect(
                    Offset(sim.toScreenX(tipScreenX[i]), sim.toScreenY(tipScreenY[i])),
                    capRadius
                )
            )
        }
        // Quads and discs share one colour and are filled as two paths after the back leaves.
        scope.drawPath(trunkPath, colors.bark)
        scope.drawPath(capPath, colors.bark)
        sim.drawHangingCones(scope, false, colors)
        // Front leaves, including the airborne ones, cover the branches.
        for (tone in 0 until foliageCount) {
            scope.drawPath(frontLeafPaths[tone], colors.foliage[tone])
        }
        sim.drawFallenCones(scope, fallenCones.filter { !it.grounded }, colors)
        // The squirrel is drawn only while a visit exists and its seen position is a number.
        sim.squirrelVisit?.let { visit ->
            if (visit.seenX.isNaN()) return@let
            // Body coordinates are multiples of this unit: magnification 2 gives 0.11.
            val unit = visit.magnification * 0.055
            val forwardScreen = visit.forwardX
            val forwardDepth = visit.forwardY
            // Climbing or leaving, the side weight is kept whole and the forward one shrinks.
            val alongTrunk = visit.leg == SquirrelVisit.Leg.CLIMB ||
                visit.leg == SquirrelVisit.Leg.AWAY
            // Off the trunk the side weight drops to 0.3 of its value and the forward weight is
            // whole.
            val wobble = visit.side * (if (alongTrunk) 1.0 else 0.3)
            val squash = if (alongTrunk) 0.3 else 1.0
            // Perpendicular to the facing, flipped to lie on the weighted side.
            var squeezeScreen = -forwardDepth
            var squeezeDepth = forwardScreen
            val bowing = squash * forwardScreen + wobble * squeezeScreen
            if (bowing < 0.0) {
                squeezeScreen = -squeezeScreen
                squeezeDepth = -squeezeDepth
            }
            // Only while perching: the first factor is zero whenever sin(2.8·progress) is
            // negative, so the bob comes in bursts of size at most 0.25.
            val bob = if (visit.leg == SquirrelVisit.Leg.PERCH) {
                max(sin(visit.progress * 2.8), 0.0).pow(3) *
                    (sin(visit.progress * 13) * 0.25)
            } else 0.0
            val stride = visit.stride
            val gait = visit.pace
            val tailCurl = visit.tailLift
            // Maps body coordinates (along, lift) onto the forward and perpendicular axes, scales
            // them by unit, then places them around the squirrel's seen position.
            val local = NodeOffsetMapper(
                sim, visit, forwardScreen, Ref.DoubleRef().also { it.element = squeezeScreen },
                unit, forwardDepth, Ref.DoubleRef().also { it.element = squeezeDepth }
            )
            // Holds the shade, tail, coat and eye paths, which are filled in that order below.
            val posePaths = TreeSquirrelFigure.Paths()
            // push swings between −gait and gait and vault between 0 and 0.06·gait; gait 1 at
            // stride π/2 gives push 1 and vault 0.06.
            val push = sin(stride) * gait
            val vault = (0.06 * gait) * abs(sin(stride))
            // The two shade shapes shift with push in the opposite sense from the two matching
            // small coat shapes further down.
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.shade,
                0.2 - 0.1 * push,
                0.07,
                0.05,
                0.09,
                0.0,
                local
            )
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.shade,
                -0.18 + 0.1 * push,
                0.03,
                0.1,
                0.035,
                0.0,
                local
            )
            val tailPath = posePaths.tail
            // The tail's base lift rises with vault.
            val tailY = vault + 0.34
            // Tail angle is the visit's tailLift plus the perch bob plus a gait-driven sway.
            val curl = tailCurl + bob + gait * 0.12 * sin(stride)
            val curlCos = cos(curl)
            val curlSin = sin(curl)
            // Each tail point passes through transformEyePoint with the curl's cosine and sine, so
            // the whole outline turns together.
            val tailRoot = TreeSquirrelFigure.transformEyePoint(
                local,
                curlCos,
                curlSin,
                tailY,
                0.04,
                -0.04
            )
            tailPath.moveTo(tailRoot.x, tailRoot.y)
            // Three cubic segments trace the tail from its root and back near it; close() seals
            // the shape.
            TreeSquirrelFigure.cubicToOffsets(
                tailPath,
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, -0.45, 0.05
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, -0.5, 0.75
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, -0.12, 0.95
                )
            )
            TreeSquirrelFigure.cubicToOffsets(
                tailPath,
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, 0.05, 1.12
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, 0.25, 1.05
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, 0.2, 0.85
                )
            )
            TreeSquirrelFigure.cubicToOffsets(
                tailPath,
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, 0.1, 0.65
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, -0.15, 0.4
                ),
                TreeSquirrelFigure.transformEyePoint(
                    local, curlCos, curlSin, tailY, 0.06, 0.12
                )
            )
            tailPath.close()
            // The body lengthens with push by up to ten percent at full gait and gets a
            // stride-driven fifth argument of at most 0.15·gait.
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                0.0,
                vault + 0.30,
                0.4 * (1 + 0.1 * push),
                0.20,
                cos(stride) * (gait * 0.15),
                local
            )
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                0.42,
                vault + 0.42,
                0.19,
                0.16,
                0.0,
                local
            )
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                0.58,
                vault + 0.38,
                0.1,
                0.08,
                0.0,
                local
            )
            // A closed triangle added to the coat path.
            val muzzle = local(0.36, 0.54 + vault)
            posePaths.coat.moveTo(muzzle.x, muzzle.y)
            val jaw = local(0.33, 0.78 + vault)
            posePaths.coat.lineTo(jaw.x, jaw.y)
            val chin = local(0.47, 0.57 + vault)
            posePaths.coat.lineTo(chin.x, chin.y)
            posePaths.coat.close()
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                0.26 + 0.14 * push,
                0.07,
                0.05,
                0.09,
                0.0,
                local
            )
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                -0.2 - push * 0.12,
                0.16 + 0.5 * vault,
                0.15,
                0.13,
                0.0,
                local
            )
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.coat,
                -0.12 - push * 0.16,
                0.03,
                0.1,
                0.035,
                0.0,
                local
            )
            // A small circle in its own path, filled with the eye colour last.
            TreeSquirrelFigure.addSquirrelOutline(
                posePaths.eye,
                0.48,
                vault + 0.46,
                0.03,
                0.03,
                0.0,
                local
            )
            // Opacity is clamped to 0..1 before it is used as the layer alpha.
            val visitAlpha = visit.opacity.toFloat().coerceIn(0f, 1f)
            // A layer over the whole canvas fades the figure as one image, so overlapping parts
            // don't show through each other at partial opacity; restore() composites it.
            scope.drawIntoCanvas { mainCanvas ->
                mainCanvas.saveLayer(
                    bounds = Rect(Offset.Zero, scope.size),
                    paint = Paint().apply {
                        alpha = visitAlpha
                    }
                )
                scope.drawPath(posePaths.shade, colors.squirrelShade)
                scope.drawPath(posePaths.tail, colors.squirrel)
                scope.drawPath(posePaths.coat, colors.squirrel)
                scope.drawPath(posePaths.eye, colors.squirrelEye)
                mainCanvas.restore()
            }
        }
    }
}
