/*
 * Walks a layout tree to find media nodes, marked by link, video or photo group tags in their
 * content descriptions, and the first text after a text tag. Text search is depth first, so a
 * node's own text wins over its children's. An item is a placeholder when its tree counts one
 * media node and no text is found anywhere.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ContentItem

/**
 * Returns null when neither this node nor any descendant yields non-empty text.
 */
private fun extractText(layout: DynamicLayout): String? {
    if (layout.contentDescription.contains("<text>")) {
        var text = layout.contentDescription.substringAfter("<text>")
        var hadMarker: Boolean
        // Skip past style markers until none of them is found any more.
        do {
            hadMarker = false
            for (marker in listOf("-colors-", "-transparency-", "-weight-", "-alignment-")) {
                // The search starts at marker.length, so "-weight-bold-weight-Hello" finds the
                // second marker at 12 and leaves "Hello".
                if (text.contains(marker) && text.indexOf(marker, marker.length) >= 0) {
                    text = text.substring(text.indexOf(marker, marker.length) + marker.length)
                    hadMarker = true
                    break
                }
            }
        } while (hadMarker)

        if (text.isNotEmpty()) return text
    }

    for (child in layout.childElements) {
        extractText(child)?.let { return it }
    }
    return null
}

/**
 * Items without a dynamic layout are never placeholders.
 */
fun ContentItem.isPlaceholder(): Boolean {
    val layout = dynamicLayout ?: return false
    return countMediaLayouts(layout) == 1 &&
        textContent.isEmpty() &&
        extractText(layout) == null
}

private fun isMediaLayout(layout: DynamicLayout): Boolean {
    return layout.contentDescription.let {
        it.contains("<link>") || it.contains("<video>") || it.contains("<photo group>")
    }
}

fun DynamicLayout.collectMediaLayouts(): List<DynamicLayout> {
    return (if (isMediaLayout(this)) listOf(this) else emptyList()) +
        childElements.flatMap { it.collectMediaLayouts() }
}

/**
 * Stops at the first media node on each branch, so nested media counts once, unlike
 * collectMediaLayouts, which still descends into children.
 */
private fun countMediaLayouts(layout: DynamicLayout): Int {
    if (isMediaLayout(layout)) return 1
    return layout.childElements.sumOf(::countMediaLayouts)
}
