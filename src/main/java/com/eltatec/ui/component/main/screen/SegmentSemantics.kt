/*
 * Supplies the accessibility semantics for one wiki segment as a function object applied to a
 * Compose SemanticsPropertyReceiver. It sets a content description only for audio segments and
 * always installs three custom actions keyed to segmentIndex.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions

import com.dalbenex.eltatec.data.model.WikiSegment

class SegmentSemantics(
    val segment: WikiSegment, val isAudio: Boolean,
    val audioDescription: String, val textDescription: String,
    val action0Label: String, val action1Label: String, val action2Label: String,
    val onAction0: (Int) -> Unit, val segmentIndex: Int, val items: List<Any?>,
    val onItemAction: (Int) -> Unit,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        if (segment.isAudio) {
            // The segment's own isAudio decides whether a description is set; the constructor's
            // isAudio flag only picks the audio or text wording.
            receiver.contentDescription = if (isAudio) audioDescription else textDescription
        }
        // The first action wraps onAction0 with 0; the other two share items and onItemAction and
        // differ only in their last argument, 0 or 1. Each is cast to the () -> Boolean form that
        // CustomAccessibilityAction takes.
        receiver.customActions = listOf(
            CustomAccessibilityAction(action0Label, IndexCallbackThunk(segmentIndex, 0, onAction0) as () -> Boolean),
            CustomAccessibilityAction(action1Label, WikiSectionMoveAction(segmentIndex, items, onItemAction, 0) as () -> Boolean),
            CustomAccessibilityAction(action2Label, WikiSectionMoveAction(segmentIndex, items, onItemAction, 1) as () -> Boolean),
        )
    }
}
