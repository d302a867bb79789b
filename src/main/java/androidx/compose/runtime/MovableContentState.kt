/*
 * Pulls the content at each movable content reference out of the slot table into its own
 * MovableContentState, using one SlotWriter that is moved forward through the table.
 * closeToGroupContaining and openParent move that writer: the first ends open groups, and the
 * second descends into a target parent group. extractNestedStates sorts the references by anchor
 * index, moves the writer to each one in turn, closes any groups still open, and closes the writer
 * with true on success or false on failure.
 */
package androidx.compose.runtime

import androidx.collection.MutableObjectList
import androidx.collection.MutableScatterMap
import androidx.collection.ObjectList
import androidx.collection.ScatterMap
import androidx.collection.emptyScatterMap
import androidx.compose.runtime.collection.sortedBy

@InternalComposeApi
class MovableContentState(
    internal val slotTable: SlotTable
) {
    /**
     * Ends enclosing groups until the current group's end lies past group, and stops at the root
     * (parent < 0); passing Int.MAX_VALUE ends every open group.
     */
    private fun closeToGroupContaining(writer: SlotWriter, group: Int) {
        while (writer.parent >= 0 && writer.currentGroupEnd <= group) {
            writer.skipToGroupEnd()
            writer.endGroup()
        }
    }

    /**
     * Starts groups that contain parent (parent < nextGroup) and skips groups before it, then
     * starts parent itself so the writer ends up inside it; reaching the end of the group without
     * landing on parent is an error.
     */
    private fun openParent(writer: SlotWriter, parent: Int) {
        closeToGroupContaining(writer, parent)
        while (writer.currentGroup != parent && !writer.isGroupEnd) {
            if (parent < writer.nextGroup) writer.startGroup() else writer.skipGroup()
        }
        if (writer.currentGroup != parent) {
            composeImmediateRuntimeError("Unexpected slot table structure")
        }
        writer.startGroup()
    }

    internal fun extractNestedStates(
        applier: Applier<*>,
        references: ObjectList<MovableContentStateReference>
    ): ScatterMap<MovableContentStateReference, MovableContentState> {
        // Remove any stale anchors.
        val validReferences = if (references.asList().any { !slotTable.ownsAnchor(it.anchor) }) {
            // A filtered copy is built only when some anchor is stale; otherwise the caller's list
            // is used as it is.
            MutableObjectList<MovableContentStateReference>().apply {
                for (ref in references.asList()) {
                    if (slotTable.ownsAnchor(ref.anchor)) add(ref)
                }
            }
        } else {
            references
        }

        // Anchor order lets the single writer visit every reference by moving only forward.
        val referencesByAnchor = validReferences.sortedBy { slotTable.anchorIndex(it.anchor) }
        if (referencesByAnchor.isEmpty()) return emptyScatterMap()

        val result = MutableScatterMap<MovableContentStateReference, MovableContentState>()
        val writer = slotTable.openWriter()
        try {
            referencesByAnchor.forEach { reference ->
                val anchorIndex = writer.anchorIndex(reference.anchor)
                val parent = writer.parent(anchorIndex)
                closeToGroupContaining(writer, parent)
                openParent(writer, parent)
                // Moves from the current group to the anchored group, e.g. current 12 and anchor
                // 15 advance by 3.
                writer.advanceBy(anchorIndex - writer.currentGroup)
                val subState = extractMovableContentAtCurrent(
                    reference.composition,
                    reference,
                    writer,
                    applier
                )
                result[reference] = subState
            }
            // Ends every group still open so the writer is back at the root before it is closed.
            closeToGroupContaining(writer, Int.MAX_VALUE)
        } catch (e: Throwable) {
            // Closes the writer with false on any failure and rethrows; the success path closes it
            // with true.
            writer.close(false)
            throw e
        }
        writer.close(true)
        return result
    }
}
