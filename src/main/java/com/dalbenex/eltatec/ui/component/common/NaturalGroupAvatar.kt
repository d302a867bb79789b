/*
 * Draws a group's avatars as circles of falling size packed inside one round frame. The composable
 * gets one normalized circle per user from calculateNaturalCirclePacking, remembered per user
 * count, then measures and places a cropped image for each. The packing places circles largest
 * first at the gap-respecting point nearest the group's middle. Nested golden-section searches
 * over enclosingRadius then find the tightest enclosing centre, and everything is rescaled so that
 * circle has diameter 1.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

@Composable
@JvmName("NaturalGroupAvatar_6a0pyJM")
fun NaturalGroupAvatar(
    users: List<User>,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 90.dp
) {
    val avatarSize = avatarSize.scaledDimension()

    // The packing depends only on the count, so swapping or reordering users reuses the old
    // packing.
    val layouts = remember(users.size) {
        calculateNaturalCirclePacking(users.size)
    }

    Box(
        modifier = modifier
            .size(avatarSize)
            .background(
                color = Color.Black.copy(alpha = 0.03125f),
                shape = CircleShape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Layout(
            content = {
                users.forEachIndexed { index, user ->
                    val itemKey = user.userCode.ifBlank { "$index:${user.avatarImageUrl}" }
                    key(itemKey) {
                        HdrAsyncImage(
                            user.avatarImageUrl.ifBlank { null },
                            null,
                            Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            ContentScale.Crop
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        ) { measurables, constraints ->
            val parentWidth = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                constraints.minWidth
            }
            val parentHeight = if (constraints.hasBoundedHeight) {
                constraints.maxHeight
            } else {
                constraints.minHeight
            }
            // Groups are drawn 8% larger: in a 100 px box the enclosing circle is 108 px wide,
            // reaching 4 px past each side; a single avatar fills the square exactly.
            val boundsScale = if (users.size > 1) 1.08f else 1f
            val drawableSize = min(parentWidth, parentHeight) * boundsScale

            val placeables = measurables.mapIndexed { index, measurable ->
                val scaledDiameter = (layouts.getOrNull(index)?.diameter ?: 0f) * drawableSize
                val sizePx = scaledDiameter.roundToInt().coerceAtLeast(0)
                measurable.measure(Constraints.fixed(sizePx, sizePx))
            }

            layout(parentWidth, parentHeight) {
                placeables.forEachIndexed { index, placeable ->
                    val layout = layouts.getOrNull(index) ?: return@forEachIndexed
                    val centerX = parentWidth / 2f
                    val centerY = parentHeight / 2f
                    // Offsets are measured from the enclosing centre, which sits at the parent's
                    // middle; half the image size is subtracted so the image's own centre lands
                    // there.
                    val targetX = centerX + layout.centerX * drawableSize
                    val targetY = centerY + layout.centerY * drawableSize
                    placeable.placeRelative(
                        x = (targetX - placeable.width / 2f).roundToInt(),
                        y = (targetY - placeable.height / 2f).roundToInt()
                    )
                }
            }
        }
    }
}

private fun calculateNaturalCirclePacking(
    count: Int
): List<PackedAvatarCircle> {
    if (count == 0) return emptyList()

    // The first user gets level 4, the next two level 3, the next four level 2, the next eight
    // level 1 and the rest 0.
    val levels = List(count) { index ->
        when {
            index == 0 -> 4
            index in 1 until 3 -> 3
            index in 3 until 7 -> 2
            index in 7 until 15 -> 1
            else -> 0
        }
    }

    val growthRatio = 3f
    val growth = if (growthRatio.isFinite()) max(growthRatio.toDouble(), 0.0001) else 3.0
    val scaledLevels = levels.map { level -> level.coerceIn(0, 4) }
    // Index 0 always has level 4, so base is 4 and the largest raw radius is 1.
    val base = if (growth >= 1.0) scaledLevels.max() else scaledLevels.min()
    // Each level down divides the radius by sqrt(3), giving 1, 0.577, 0.333, 0.192 and 0.111 for
    // levels 4 to 0.
    val rawRadii = scaledLevels.map { level ->
        sqrt(growth).pow(level - base)
    }
    // For two users the gap is (1 + 0.577) × 0.24 ≈ 0.378.
    val baseGap = rawRadii.sum() * 0.24
    val rawPositions = MutableList(rawRadii.size) { PackingPoint(0.0, 0.0) }

    val placed = mutableListOf<Int>()
    var anchor = PackingPoint(0.0, 0.0)
    // Levels never rise with index, so this is plain index order.
    val order = rawRadii.indices.sortedWith(
        compareByDescending<Int> { rawRadii[it] }.thenBy { it }
    )

    // The first circle is never moved and stays at the origin.
    for (index in order) {
        val radius = rawRadii[index]
        if (placed.isNotEmpty()) {
            val rightCircle = placed.first()
            var rightEdge = rawRadii[rightCircle] + rawPositions[rightCircle].x
            for (placedIndex in placed.drop(1)) {
                val candidateRight = rawRadii[placedIndex] + rawPositions[placedIndex].x
                rightEdge = maxOf(rightEdge, candidateRight)
            }
            // A point to the right of every placed circle cannot come within the gap of any of
            // them, so it is a fallback that tryPlace always accepts first.
            val horizontalGap = rightEdge + baseGap + radius
            val preferredY = anchor.y
            var bestPoint = PackingPoint(horizontalGap, preferredY)
            var bestDistance = Double.POSITIVE_INFINITY

            // Keeps the non-overlapping candidate that lies closest to the current anchor.
            fun tryPlace(point: PackingPoint) {
                val intersects = placed.any { otherIndex ->
                    hypot(
                        point.x - rawPositions[otherIndex].x,
                        point.y - rawPositions[otherIndex].y
                    ) < rawRadii[otherIndex] + radius + baseGap - CIRCLE_PACKING_EPS
                }
                if (!intersects) {
                    // The added radius is the same for every candidate, so ranking is by distance
                    // to the anchor.
                    val distance = hypot(point.x - anchor.x, point.y - anchor.y) + radius
                    if (distance < bestDistance - CIRCLE_PACKING_EPS) {
                        bestPoint = point
                        bestDistance = distance
                    }
                }
            }

            tryPlace(bestPoint)

            // Candidates touching two already placed circles at once.
            for ((firstPlacedIndex, firstCircle) in placed.withIndex()) {
                for (secondCircle in placed.drop(firstPlacedIndex + 1)) {
                    // Radii are grown by the new radius and the gap, so a point on both grown
                    // circles sits exactly baseGap from each placed circle.
                    val firstRadius = rawRadii[firstCircle] + radius + baseGap
                    val secondRadius = rawRadii[secondCircle] + radius + baseGap
                    val centerDx = rawPositions[secondCircle].x - rawPositions[firstCircle].x
                    val centerDy = rawPositions[secondCircle].y - rawPositions[firstCircle].y
                    val distance = hypot(centerDx, centerDy)
                    // Grown circles that share a centre, lie too far apart or nest have no
                    // crossing points.
                    if (distance <= 0.0 || distance > firstRadius + secondRadius || distance < abs(firstRadius - secondRadius)) {
                        continue
                    }
                    // Distance from the first centre, along the line of centres, to the chord; the
                    // clamp below stops rounding from taking sqrt of a negative.
                    val projectedDistance =
                        (distance * distance + (firstRadius * firstRadius - secondRadius * secondRadius)) / (2 * distance)
                    val heightToCenter = sqrt(max(0.0, firstRadius * firstRadius - projectedDistance * projectedDistance))
                    val baseX = projectedDistance * centerDx / distance + rawPositions[firstCircle].x
                    val baseY = projectedDistance * centerDy / distance + rawPositions[firstCircle].y
                    val perpX = centerDy * heightToCenter / distance
                    val perpY = heightToCenter * centerDx / distance
                    // The two crossing points are mirror images across the line of centres; either
                    // is rejected if it overlaps a third circle.
                    tryPlace(PackingPoint(baseX - perpX, baseY + perpY))
                    tryPlace(PackingPoint(baseX + perpX, baseY - perpY))
                }
            }

            rawPositions[index] = bestPoint
        }

        // The anchor becomes the centre of the placed circles' bounding box, pulling the next
        // circle toward the group's middle.
        placed += index
        anchor = PackingPoint(
            (
                placed.minOf { rawPositions[it].x - rawRadii[it] } +
                    placed.maxOf { rawRadii[it] + rawPositions[it].x }
                ) / 2.0,
            (
                placed.minOf { rawPositions[it].y - rawRadii[it] } +
                    placed.maxOf { rawRadii[it] + rawPositions[it].y }
                ) / 2.0
        )
    }

    val minX = rawPositions.minOf { it.x }
    val maxX = rawPositions.maxOf { it.x }
    // For each trial x the best y is found first, so the result minimizes over both axes within
    // the centres' range.
    val finalCenterX = goldenSectionSearch(minX, maxX) { targetX ->
        enclosingRadius(rawRadii, rawPositions, targetX, bestCenterY(targetX, rawPositions, rawRadii))
    }
    val finalCenterY = bestCenterY(finalCenterX, rawPositions, rawRadii)

    // Makes the enclosing diameter 1. For two users, circles at x=0 (r 1) and x=1.956 (r 0.577)
    // span −1 to 2.533, so the centre is 0.767, drawScale ≈ 0.283 and the diameters are ≈ 0.566
    // and 0.327.
    val drawScale = 1.0 / (2.0 * enclosingRadius(rawRadii, rawPositions, finalCenterX, finalCenterY))

    return rawRadii.indices.map { index ->
        PackedAvatarCircle(
            centerX = ((rawPositions[index].x - finalCenterX) * drawScale).toFloat(),
            centerY = ((rawPositions[index].y - finalCenterY) * drawScale).toFloat(),
            diameter = (rawRadii[index] * 2.0 * drawScale).toFloat()
        )
    }
}

internal fun bestCenterY(
    centerX: Double,
    positions: List<PackingPoint>,
    radii: List<Double>
): Double {
    // When all centres share one y, that y is returned without searching.
    val minY = positions.minOf { it.y }
    val maxY = positions.maxOf { it.y }
    return goldenSectionSearch(minY, maxY) { targetY ->
        enclosingRadius(radii, positions, centerX, targetY)
    }
}

// Radius of the smallest circle around (centerX, centerY) that contains every packed circle.
internal fun enclosingRadius(
    radii: List<Double>,
    positions: List<PackingPoint>,
    centerX: Double,
    centerY: Double
): Double = radii.indices.maxOf { index ->
    radii[index] + hypot(positions[index].x - centerX, positions[index].y - centerY)
}

/**
 * Minimizes a function with one dip on [left, right]; enclosingRadius qualifies, being a maximum
 * of convex distances.
 */
private fun goldenSectionSearch(
    left: Double,
    right: Double,
    function: (Double) -> Double
): Double {
    // One circle gives an empty range, which is returned as left.
    if (right <= left) {
        return left
    }

    var a = left
    var b = right
    // About 0.618, placing m and n at 38.2% and 61.8% of the interval.
    val ratio = (sqrt(5.0) - 1.0) / 2.0
    var m = b - ratio * (b - a)
    var n = a + ratio * (b - a)
    var fm = function(m)
    var fn = function(n)

    // Each round keeps 61.8% of the interval, leaving about 3e-8 of it after 36 rounds.
    repeat(36) {
        // A lower left probe means the minimum lies in [a, n]; the old m becomes n and is reused,
        // so each round costs one evaluation.
        if (fm < fn) {
            b = n
            n = m
            fn = fm
            m = b - ratio * (b - a)
            fm = function(m)
        } else {
            a = m
            m = n
            fm = fn
            n = a + ratio * (b - a)
            fn = function(n)
        }
    }

    return (a + b) / 2.0
}

/**
 * Lets circles placed exactly baseGap apart pass the overlap test despite rounding.
 */
private const val CIRCLE_PACKING_EPS = 1e-9
