/*
 * Lays out a DynamicLayout container's children in a SubcomposeLayout, either side by side or top
 * to bottom, and decides which nodes take their height from their siblings instead of sizing
 * themselves. DynamicLayoutStack converts each child to a node and asks isAspectFilled about it.
 * It then measures the self-sizing children in a hidden pass. Finally it measures every child
 * again for display, and aspect-filled children get the tallest height from the hidden pass.
 * measureChild subcomposes each child with an adjusted render context and its index path, which
 * isAspectFilled also builds so gallery lookups by path match.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.data.model.DynamicLayout

/**
 * Holds the index path from the root to the current node, starting empty. measureChild provides
 * the parent path plus the child's index.
 */
val LocalDynamicLayoutNodePath: ProvidableCompositionLocal<List<Int>> = compositionLocalOf { emptyList() }

@Composable
fun DynamicLayoutStack(
    content: DynamicLayout,
    modifier: Modifier,
    borderPaddingDp: Float,
    nestedPaddingDp: Float,
    expandFlexibleAcrossParent: Boolean = false,
    supportsHorizontalSizing: Boolean = false
) {
    val renderContext = LocalDynamicLayoutRenderContext.current
    val path = LocalDynamicLayoutNodePath.current
    val childLayouts = content.childElements
    val childNodes = childLayouts.map { it.toNode() }
    // A true value means the children are placed horizontally. When horizontal sizing is
    // supported, the orientation comes from the enclosing render context.
    val gridMediaParent = if (supportsHorizontalSizing) {
        renderContext.horizontalParent
    } else {
        expandFlexibleAcrossParent
    }
    // Paths here are built as path + index, the same way measureChild provides them, so
    // galleryIndices lookups agree between this check and rendering.
    val childAspectFill = childLayouts.mapIndexed { index, child ->
        child.isAspectFilled(
            horizontalParent = gridMediaParent,
            path = path + index,
            galleryIndices = renderContext.galleryIndices
        )
    }

    SubcomposeLayout(
        modifier = modifier
    ) { constraints ->
        val availableWidth =
            if (constraints.hasBoundedWidth) constraints.maxWidth
            else constraints.minWidth
        val paddingPx = borderPaddingDp.dp.roundToPx()
        val spacingPx = nestedPaddingDp.dp.roundToPx()
        // For example, an available width of 300 with padding 8 leaves 284.
        val contentWidth = (availableWidth - paddingPx * 2).coerceAtLeast(0)
        val childCount = childLayouts.size
        // Horizontal stacks split the content width between their children
        val childWidths = childLayouts.map {
            // For example, 284 px split among 3 children with spacing 4 gives (284 - 8) / 3 = 92
            // px each, since integer division drops any remainder.
            if (gridMediaParent && childCount > 0) {
                ((contentWidth - spacingPx * (childCount - 1)) / childCount).coerceAtLeast(0)
            } else {
                contentWidth
            }
        }
        // Children that size themselves are measured first; aspect-filled ones take the tallest of them
        val measuredHeights = childLayouts.indices.map { index ->
            if (childAspectFill[index]) {
                null
            } else {
                // The measurement flag is part of the subcompose key, so this hidden pass gets
                // slots separate from the display pass below.
                measureChild(
                    index, this, renderContext, null, childWidths, childNodes,
                    path, childLayouts,
                    horizontalParent = gridMediaParent,
                    interactive = supportsHorizontalSizing,
                    measurement = true
                ).height
            }
        }
        // This is null when every child is aspect-filled, and such children then get no given
        // height.
        val fillHeight = measuredHeights.filterNotNull().maxOrNull()
        val placeables = childLayouts.indices.map { index ->
            measureChild(
                index, this, renderContext, measuredHeights[index] ?: fillHeight, childWidths, childNodes,
                path, childLayouts,
                horizontalParent = gridMediaParent,
                interactive = supportsHorizontalSizing,
                measurement = false
            )
        }
        // Child heights of 40 and 60 with spacing 4 and padding 8 give 60 + 16 = 76 horizontally,
        // or 40 + 60 + 4 + 16 = 120 vertically.
        val stackHeight = if (gridMediaParent) {
            (placeables.maxOfOrNull { it.height } ?: 0) + paddingPx * 2
        } else {
            placeables.sumOf { it.height } +
                    spacingPx * (placeables.size - 1).coerceAtLeast(0) +
                    paddingPx * 2
        }
        // The width and height are clamped into the incoming constraints, so a stack taller than
        // maxHeight is cut to it.
        layout(
            width = availableWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            height = stackHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        ) {
            // The offset runs along the main axis and starts after the leading padding.
            var offset = paddingPx
            placeables.forEach { place ->
                if (gridMediaParent) {
                    place.place(offset, paddingPx)
                    offset += place.width + spacingPx
                } else {
                    place.place(paddingPx, offset)
                    offset += place.height + spacingPx
                }
            }
        }
    }
}

/**
 * Subcomposes child index under the key (index, measurement) and measures it at exactly its column
 * width with no minimum height.
 */
private fun measureChild(
    index: Int,
    measureScope: SubcomposeMeasureScope,
    renderContext: DynamicLayoutRenderContext,
    gridHeightPx: Int?,
    childWidths: List<Int>,
    childNodes: List<DynamicLayoutNode>,
    parentPath: List<Int>,
    childLayouts: List<DynamicLayout>,
    horizontalParent: Boolean,
    interactive: Boolean,
    measurement: Boolean
): Placeable {
    val measurables = measureScope.subcompose(index to measurement) {
        val presentation = if (measurement) {
            DynamicLayoutPresentation.Measurement
        } else {
            renderContext.presentation
        }
        // Children of an interactive stack are marked as not in a flow layout. In the hidden pass
        // the presentation becomes Measurement.
        CompositionLocalProvider(
            LocalDynamicLayoutRenderContext provides renderContext.copy(
                presentation = presentation,
                horizontalParent = horizontalParent,
                inFlowLayout = !interactive
            ),
            LocalDynamicLayoutNodePath provides parentPath + index
        ) {
            Box(
                modifier = if (measurement) {
                    // The hidden measuring copy has its semantics cleared, so accessibility sees
                    // only the displayed copy.
                    Modifier.clearAndSetSemantics { }
                } else {
                    Modifier
                },
                contentAlignment = Alignment.TopStart
            ) {
                with(measureScope) {
                    val gridModifier =
                        if (interactive && childNodes[index] == DynamicLayoutNode.GridPin && gridHeightPx != null) {
                            Modifier.height(gridHeightPx.toDp())
                        } else {
                            Modifier
                        }

                    DynamicLayoutElementContent(
                        dynamicLayout = childLayouts[index],
                        modifier = gridModifier,
                        width = childWidths[index].toDp().value,
                        height = gridHeightPx?.toDp()?.value ?: 0f
                    )
                }
            }
        }
    }
    return measurables.first().measure(
        Constraints(
            minWidth = childWidths[index],
            maxWidth = childWidths[index]
        )
    )
}

fun DynamicLayout.isAspectFilled(
    horizontalParent: Boolean,
    path: List<Int>,
    galleryIndices: Map<List<Int>, Int>
): Boolean {
    // Recursively decides whether a node should stretch to a height set by its siblings instead of
    // sizing itself.
    return when (val node = toNode()) {
        is DynamicLayoutNode.ColorsBackground -> true
        is DynamicLayoutNode.Photo -> node.aspectFill
        is DynamicLayoutNode.Video -> node.aspectFill
        DynamicLayoutNode.FlexibleSpace -> {
            // Horizontal flexible space never fills. Vertical flexible space always fills. Other
            // flexible space fills only outside a horizontal parent.
            if (contentDescription.contains("flexible horizontal space")) {
                false
            } else {
                contentDescription.contains("flexible vertical space") || !horizontalParent
            }
        }
        is DynamicLayoutNode.PhotoGroup -> {
            val mediaChildren = getMediaChildren()
            // The media child is chosen by the gallery index stored for this path (0 if absent).
            // If that index is out of range, the first media child is used instead. The path is
            // passed on unchanged.
            mediaChildren.getOrNull(galleryIndices[path] ?: 0)
                ?.isAspectFilled(horizontalParent, path, galleryIndices)
                ?: mediaChildren.firstOrNull()
                    ?.isAspectFilled(horizontalParent, path, galleryIndices)
                ?: false
        }
        DynamicLayoutNode.GridPin -> {
            // Only the first child is checked, at path + 0. A pin with no children does not fill.
            childElements.firstOrNull()?.isAspectFilled(
                horizontalParent,
                path + 0,
                galleryIndices
            ) ?: false
        }
        // A stack fills if any child fills. A back-to-front stack passes on the orientation it
        // received, while the other stacks set it from their own direction.
        DynamicLayoutNode.UpToDownStack,
        DynamicLayoutNode.HorizontalStack,
        DynamicLayoutNode.BackToFrontStack -> childElements.withIndex().any { (index, child) ->
            child.isAspectFilled(
                horizontalParent = if (node == DynamicLayoutNode.BackToFrontStack) {
                    horizontalParent
                } else {
                    node == DynamicLayoutNode.HorizontalStack
                },
                path = path + index,
                galleryIndices = galleryIndices
            )
        }
        else -> false
    }
}

/**
 * Keeps only Photo and Video children, in their original order.
 */
fun DynamicLayout.getMediaChildren(): ArrayList<DynamicLayout> =
    childElements.filterTo(ArrayList()) { child ->
        val node = child.toNode()
        node is DynamicLayoutNode.Photo || node is DynamicLayoutNode.Video
    }

// Height of the padded available width at the height/width ratio, falling back to 1 for invalid ratios
fun computeScaledWidth(
    maxWidth: Float,
    originalWidth: Float,
    originalHeight: Float,
    cornerRadiusDp: Float
): Float {
    // A 1920x1080 source gives 0.5625, so a maxWidth of 300 with radius 12 yields 276 * 0.5625 =
    // 155.25. A zero width makes the ratio infinite, so 1 is used.
    val aspectRatio = (originalHeight / originalWidth).takeIf { it.isFinite() && it > 0f } ?: 1f
    return (maxWidth - cornerRadiusDp * 2).coerceAtLeast(0f) * aspectRatio
}

/**
 * The radius is 12 only when rounding is enabled and the Photo or Video node has a corner. It is 0
 * otherwise.
 */
fun getCornerRadius(node: DynamicLayoutNode, roundedCorners: Boolean): Float {
    if (!roundedCorners) {
        return 0f
    }
    return when (node) {
        is DynamicLayoutNode.Photo -> if (node.hasCorner) 12f else 0f
        is DynamicLayoutNode.Video -> if (node.hasCorner) 12f else 0f
        else -> 0f
    }
}

/**
 * Any exception thrown while building the node turns it into Unsupported instead of failing the
 * layout.
 */
fun DynamicLayout.toNode(): DynamicLayoutNode =
    runCatching { createLayoutNode(this) }.getOrDefault(DynamicLayoutNode.Unsupported)

// Declared size wins; otherwise a valid decoded size, else the declared fallback
fun resolveSize(
    node: DynamicLayoutNode,
    decoded: SnapshotStateMap<String, Pair<Float, Float>>
): Pair<Float, Float>? {
    // Nodes that are not media have no size, so null is returned.
    val (hasDeclaredSize, url, declaredSize) = when (node) {
        is DynamicLayoutNode.Photo -> Triple(node.hasDeclaredSize, node.imageUrl, node.width to node.height)
        is DynamicLayoutNode.Video -> Triple(node.hasDeclaredSize, node.videoUrl, node.width to node.height)
        else -> return null
    }
    if (hasDeclaredSize) {
        return declaredSize
    }
    // The decoded size is looked up by media URL. Zero, negative or non-finite sizes are rejected,
    // so a (0, 0) entry falls back to the declared size.
    val decodedSize = decoded[url]?.takeIf { (width, height) ->
        width.isFinite() && height.isFinite() && width > 0f && height > 0f && (width / height).isFinite()
    }
    return decodedSize ?: declaredSize
}
