/*
 * Carries out four chat bottom-panel modifier actions, chosen by `kind`, all against one shared
 * `ChatBottomPanelCollapse`. Kind 0 records the drag target's coordinates. Kind 1 shifts a layer
 * by the overscroll. Kind 2 hides the node from accessibility while collapsed. Any other kind
 * fades a layer as collapse progresses.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser

class ChatBottomPanelLambda(
    @JvmField val collapse: ChatBottomPanelCollapse,
    @JvmField val kind: Int,
) : (Any?) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> collapse.dragTarget = p1 as LayoutCoordinates
            1 -> (p1 as GraphicsLayerScope).apply { translationY = collapse.overscroll }
            2 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // When expanded nothing is set here, so the node stays visible to accessibility.
                if (collapse.isCollapsed) receiver.invisibleToUser()
            }
            else -> (p1 as GraphicsLayerScope).apply {
                // Alpha is one minus progress, clamped to 0..1. Progress 0.25 gives 0.75, progress
                // 1.2 gives 0, and -0.1 gives 1.
                alpha = (1f - (collapse.progress.value as Number).toFloat()).coerceIn(0f, 1f)
            }
        }
    }
}
