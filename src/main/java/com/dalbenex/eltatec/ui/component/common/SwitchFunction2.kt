/*
 * One two-argument callback class whose selector picks either a composable body to run with the
 * given Composer or a drag handler that moves a stored offset. The payload carries each branch's
 * data, and changedBits and extraBits are reused per branch as change flags, composable arguments
 * or drag bounds. Each secondary constructor fixes the selector, so callers pick the branch by
 * payload type.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntOffset
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.debug.DebugFrameMetricsSnapshot
import com.dalbenex.eltatec.ui.component.debug.DebugFrameSectionHeader
import com.eltatec.ui.component.main.screen.ContactRibbonActions
import com.eltatec.ui.component.main.screen.H3PrivacyLevelMenuItems
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel
import com.eltatec.ui.component.main.screen.RelationshipConnectionSummary
import kotlin.math.roundToInt

internal class SwitchFunction2(
    private val changedBits: Int,
    private val extraBits: Int,
    private val selector: Int,
    private val payload: Any?
) : Function2<Any?, Any?, Any?> {
    constructor(changedBits: Int, extraBits: Int, payload: MutableState<IntOffset>) : this(
        changedBits,
        extraBits,
        2,
        payload
    )

    constructor(changedBits: Int, extraBits: Int, payload: Function1<PlanetPrivacyLevel, Unit>) : this(
        changedBits,
        extraBits,
        4,
        payload
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (selector) {
            0 -> {
                val icon = payload as ImageVector
                val composer = p1 as Composer
                return runComposable(composer, changedBits) { AvatarMenuLeadingIcon(icon) }
            }

            1 -> {
                val snapshot = payload as DebugFrameMetricsSnapshot
                val composer = p1 as Composer
                // Here extraBits serve as the change flags and changedBits is passed on as the
                // header's second argument.
                return runComposable(composer, extraBits) { DebugFrameSectionHeader(snapshot, changedBits) }
            }

            2 -> {
                val position = payload as MutableState<IntOffset>
                val change = p1 as PointerInputChange
                val dragAmount = p2 as Offset
                // Consuming the change marks the pointer event as handled for other input
                // handlers.
                change.consume()
                // Keep the dragged position inside [0, changedBits] x [0, extraBits]
                val x = (dragAmount.x.roundToInt() + position.value.x).coerceIn(0, changedBits)
                // Example: bounds 300 by 200, position (290, 50) and drag (25.4, -60.6) give x 315
                // clamped to 300 and y -11 clamped to 0.
                val y = (dragAmount.y.roundToInt() + position.value.y).coerceIn(0, extraBits)
                position.value = IntOffset(x, y)
                return Unit
            }

            3 -> {
                val user = payload as User
                val composer = p1 as Composer
                // ORing 1 sets the lowest flag bit whatever the caller passed.
                runComposable(composer, changedBits or 1) { ContactRibbonActions(user) }
                return Unit
            }

            4 -> {
                val onSelect = payload as Function1<PlanetPrivacyLevel, Unit>
                val composer = p1 as Composer
                val flags = extraBits or 1
                // changedBits is forwarded as the first argument to the menu items, not as flags.
                runComposable(composer, flags) { H3PrivacyLevelMenuItems(changedBits, onSelect) }
                return Unit
            }

            else -> {
                val value = payload as Long?
                val composer = p1 as Composer
                // A null payload is allowed here and passed through as a null value.
                return runComposable(composer, extraBits) { RelationshipConnectionSummary(value, changedBits) }
            }
        }
    }
}

/** Runs [content] on the given composer with the caller's change flags, as a compiled call would. */
@Suppress("UNCHECKED_CAST")
private fun runComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, changed)
}
