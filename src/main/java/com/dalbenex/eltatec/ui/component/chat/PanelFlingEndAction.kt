/*
 * Decides from a VelocityTracker and the current drag offset whether the panel should settle
 * collapsed, then hands that choice to settle.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class PanelFlingEndAction(
    val vt: VelocityTracker,
    val panel: ChatBottomPanelCollapse,
    val offsetY: Ref.FloatRef,
    val boxHeightPx: Float,
    val snapToCollapsed: () -> Unit,
    val coroutineScope: CoroutineScope
) : () -> Any? {

    override fun invoke(): Any? {
        val vy = vt.calculateVelocity().y
        val basePos = if (panel.isCollapsed) 1.0f else 0.0f
        val currentPos = basePos + (offsetY.element / boxHeightPx)
        // Positions run from 0 (expanded) to 1 (collapsed). For example, starting expanded with
        // boxHeightPx 1000, offset 300 and vy 2000, the result is 0.3 + 0.3 = 0.6, which is ≥ 0.5,
        // so the panel collapses.
        val projected = currentPos + (vy * 0.15f) / boxHeightPx
        val shouldCollapse = projected >= 0.5f
        settle(panel, shouldCollapse, boxHeightPx, vy, coroutineScope, snapToCollapsed)
        return Unit
    }
}
