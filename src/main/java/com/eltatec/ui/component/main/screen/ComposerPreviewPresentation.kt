/*
 * Finds the first non-empty text in a dynamic layout tree, and maps each composer preview kind to
 * fixed collapsed-preview sizing. findFirstText checks the node's own Text content first, then
 * recurses into children in order, returning null when no node has text. The sizing mapping is a
 * pure lookup with no shared state.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutNode
import com.dalbenex.eltatec.utils.createLayoutNode

// Depth-first search for the first non-empty text content in the layout tree.
internal fun DynamicLayout.findFirstText(): String? =
    (createLayoutNode(this) as? DynamicLayoutNode.Text)?.content?.takeIf { it.isNotEmpty() }
        ?: childElements.firstNotNullOfOrNull { it.findFirstText() }

enum class ComposerPreviewKind { DYNAMIC_LAYOUT, PLAIN_TEXT, EMPTY, PLANET }

/**
 * The when is exhaustive with no else, so adding a kind to the enum fails compilation until it
 * gets its own sizing here.
 */
internal fun ComposerPreviewKind.toCollapsedPreviewSizing(): ComposerCollapsedPreviewSizing =
    when (this) {
        ComposerPreviewKind.DYNAMIC_LAYOUT ->
            ComposerCollapsedPreviewSizing(
                horizontalPaddingDp = 24f,
                minHeightDp = 0f,
                textPreviewFraction = 1.41f,
                planetPreviewFraction = 0.707f
            )
        // Plain text gets the widest padding of any kind (72 dp) and is the only kind with a
        // nonzero minimum height (48 dp).
        ComposerPreviewKind.PLAIN_TEXT ->
            ComposerCollapsedPreviewSizing(
                horizontalPaddingDp = 72f,
                minHeightDp = 48f,
                textPreviewFraction = 1.41f,
                planetPreviewFraction = 1f
            )
        ComposerPreviewKind.EMPTY ->
            ComposerCollapsedPreviewSizing(
                horizontalPaddingDp = 24f,
                minHeightDp = 0f,
                textPreviewFraction = 1f,
                planetPreviewFraction = 1f
            )
        // Planet previews use no horizontal padding and leave both fractions at 1, so nothing is
        // scaled.
        ComposerPreviewKind.PLANET ->
            ComposerCollapsedPreviewSizing(
                horizontalPaddingDp = 0f,
                minHeightDp = 0f,
                textPreviewFraction = 1f,
                planetPreviewFraction = 1f
            )
    }
