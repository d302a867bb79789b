package com.dalbenex.eltatec.utils

import com.dalbenex.eltatec.data.model.DynamicLayout

/**
 * Returns the first, shortest text between a pair of "-name-" markers, newlines included. An empty
 * pair gives "", and a missing pair gives null.
 */
fun String.findTaggedValue(name: String): String? =
    Regex("-${Regex.escape(name)}-([\\s\\S]*?)-${Regex.escape(name)}-")
        .find(this)
        ?.groupValues
        ?.get(1)

/**
 * The text between the first start marker and the next end marker after it, or "" when either is missing.
 */
fun String.substringBetween(start: String, end: String): String {
    val from = indexOf(start)
    if (from < 0) return ""
    val to = indexOf(end, from + start.length)
    return if (to < 0) "" else substring(from + start.length, to)
}

/**
 * The text between the last end marker and the start marker before it, or "" when either is missing.
 */
fun String.substringBetweenLast(start: String, end: String): String {
    val to = lastIndexOf(end)
    if (to < 0) return ""
    val from = lastIndexOf(start, to - start.length)
    return if (from < 0) "" else substring(from + start.length, to)
}

/**
 * When the layout holds a second post header and the first header carries quoted metadata,
 * strips the blocks before the nested post and moves the quoted metadata into the remaining
 * post header.
 */
fun DynamicLayout.applyQuoteTags(): DynamicLayout {
    val headerLayouts = mutableListOf<Pair<List<Int>, DynamicLayout>>()
    // Pre-order walk: a header comes before its descendants and later siblings, and each path
    // lists child indices from this root.
    collectPostHeaders(headerLayouts, this, emptyList())
    if (headerLayouts.size < 2) return this

    val parentHeader = headerLayouts[0].second
    val metadataTags = listOf(
        "channel code",
        "channel name",
        "user code",
        "nickname",
        "avatar image url"
    )
    // Leaves the layout untouched unless the first header holds at least one non-null quoted
    // metadata value.
    if (metadataTags.none { parentHeader.contentDescription.findTaggedValue("quote $it") != null }) {
        return this
    }

    // Single-element arrays serve as flags the recursive calls can set.
    val parentCardAlreadyHasVisibleText = BooleanArray(1)
    val parentHeaderAlreadyHasQuotedValues = BooleanArray(1)
    val afterQuotedTextBlocks = rewriteLayoutBlocks(
        postHeaderPaths = headerLayouts,
        parentCardAlreadyHasVisibleText = parentCardAlreadyHasVisibleText,
        parentHeaderAlreadyHasQuotedValues = parentHeaderAlreadyHasQuotedValues,
        layoutToReplace = this,
        remainingLayoutPath = headerLayouts[1].first,
        currentRoute = emptyList()
    )
    // Text, a link, a video or a photo group in any block before the nested header's path keeps
    // the whole layout as it was.
    if (parentCardAlreadyHasVisibleText[0]) return this

    return injectQuoteValues(
        metadataInserted = BooleanArray(1),
        metaDataList = metadataTags,
        quoteHeaderItem = parentHeader,
        layoutToReplace = afterQuotedTextBlocks
    )
}

private fun collectPostHeaders(
    headerLayouts: MutableList<Pair<List<Int>, DynamicLayout>>,
    layout: DynamicLayout,
    path: List<Int>
) {
    if (layout.contentDescription.contains("<post header>")) {
        headerLayouts += path to layout
    }
    layout.childElements.forEachIndexed { index, child ->
        collectPostHeaders(headerLayouts, child, path + index)
    }
}

private fun containsDivider(layout: DynamicLayout): Boolean =
    layout.contentDescription == "<divider>" ||
        layout.childElements.any(::containsDivider)

private fun hasTextContent(layout: DynamicLayout): Boolean {
    val description = layout.contentDescription
    val ownText = when {
        description.contains("<text>") ->
            parseTextNode(description).content.isNotBlank()
        // Link, video and photo group nodes count as content on their own.
        listOf("<link>", "<video>", "<photo group>").any(description::contains) -> true
        else -> false
    }
    return ownText || layout.childElements.any(::hasTextContent)
}

/**
 * Walks down the path to the nested post header, dropping the blocks that come after the path
 * and flagging the blocks that come before it. Outside the first header's path, a
 * "2 blocks up to down" layout loses its leading empty blocks when one of them holds a divider.
 */
private fun rewriteLayoutBlocks(
    postHeaderPaths: List<Pair<List<Int>, DynamicLayout>>,
    parentHeaderAlreadyHasQuotedValues: BooleanArray,
    parentCardAlreadyHasVisibleText: BooleanArray,
    layoutToReplace: DynamicLayout,
    remainingLayoutPath: List<Int>,
    currentRoute: List<Int>
): DynamicLayout {
    // This node is off the first header's path, because the route is not a prefix of it. Only this
    // node is looked at, with no deeper recursion.
    if (postHeaderPaths[0].first.take(currentRoute.size) != currentRoute) {
        if (!parentHeaderAlreadyHasQuotedValues[0] &&
            layoutToReplace.contentDescription.contains("<layout> 2 blocks up to down")
        ) {
            val emptyParentBlocks = layoutToReplace.childElements.takeWhile(::isEmptyBlock)
            if (emptyParentBlocks.any(::containsDivider)) {
                parentHeaderAlreadyHasQuotedValues[0] = true
                val afterEmptyBlocks = layoutToReplace.childElements.drop(emptyParentBlocks.size)
                // If exactly one block remains after the leading empty ones, it replaces this
                // layout.
                return afterEmptyBlocks.singleOrNull()
                    ?: layoutToReplace.copy(childElements = afterEmptyBlocks)
            }
            return layoutToReplace
        }
        return layoutToReplace
    }

    // An empty remaining path means this node is the nested header itself.
    val nestedChildIndex = remainingLayoutPath.firstOrNull() ?: return layoutToReplace
    // Blocks before the path index are checked here and then dropped. Later siblings are kept.
    val sideBySideBlocks = layoutToReplace.childElements.take(nestedChildIndex)
    if (!parentCardAlreadyHasVisibleText[0]) {
        parentCardAlreadyHasVisibleText[0] = sideBySideBlocks.any(::hasTextContent)
    }
    if (!parentHeaderAlreadyHasQuotedValues[0]) {
        parentHeaderAlreadyHasQuotedValues[0] = sideBySideBlocks.any { block ->
            isEmptyBlock(block) && containsDivider(block)
        }
    }

    val rewrittenBlocks = listOf(
        rewriteLayoutBlocks(
            postHeaderPaths = postHeaderPaths,
            parentHeaderAlreadyHasQuotedValues = parentHeaderAlreadyHasQuotedValues,
            parentCardAlreadyHasVisibleText = parentCardAlreadyHasVisibleText,
            layoutToReplace = layoutToReplace.childElements[nestedChildIndex],
            remainingLayoutPath = remainingLayoutPath.drop(1),
            currentRoute = currentRoute + nestedChildIndex
        )
    ) + layoutToReplace.childElements.drop(nestedChildIndex + 1)

    // A single remaining block replaces its container.
    return rewrittenBlocks.singleOrNull() ?: layoutToReplace.copy(childElements = rewrittenBlocks)
}

private fun isEmptyBlock(layout: DynamicLayout): Boolean {
    val description = layout.contentDescription
    return when {
        description.contains("<space>") ||
            description == "<divider>" ||
            description == "<placeholder>" -> true

        description.contains("<text>") -> !hasTextContent(layout)
        // A layout with no children counts as empty.
        description.contains("<layout>") -> layout.childElements.all(::isEmptyBlock)
        else -> false
    }
}

/**
 * Rewrites the metadata tags of the first `<post header>` block found in the tree.
 */
private fun injectQuoteValues(
    metadataInserted: BooleanArray,
    metaDataList: List<String>,
    quoteHeaderItem: DynamicLayout,
    layoutToReplace: DynamicLayout
): DynamicLayout {
    // The flag limits the rewrite to the first post header in pre-order. Every other node is
    // copied with its children mapped.
    if (metadataInserted[0] || !layoutToReplace.contentDescription.contains("<post header>")) {
        return layoutToReplace.copy(
            childElements = layoutToReplace.childElements.map {
                injectQuoteValues(
                    metadataInserted = metadataInserted,
                    metaDataList = metaDataList,
                    quoteHeaderItem = quoteHeaderItem,
                    layoutToReplace = it
                )
            }
        )
    }

    metadataInserted[0] = true
    return layoutToReplace.copy(
        contentDescription = (metaDataList + "time" +
            metaDataList.map { "quote $it" }).fold(layoutToReplace.contentDescription) { description, tag ->
            // Remove any existing metadata value represented by this tag.
            val description = description.replace("-${Regex.escape(tag)}-[\\s\\S]*?-${Regex.escape(tag)}-".toRegex(), "")
            val value = if (tag.startsWith("quote ")) {
                val tagWithoutQuote = tag.removePrefix("quote ")
                // Reads the unfolded description, because the plain tags were already stripped
                // from the folded one. A blank own value falls back to the first header's quoted
                // value.
                layoutToReplace.contentDescription.findTaggedValue(tagWithoutQuote)
                    ?.takeIf(String::isNotBlank)
                    ?: quoteHeaderItem.contentDescription.findTaggedValue(tag)
            } else {
                quoteHeaderItem.contentDescription.findTaggedValue(tag)
            }
            // A tag without a value is removed and not re-added.
            value?.let { "$description-$tag-$it-$tag-" } ?: description
        }
    )
}
