/*
 * Bundles four small no-argument callbacks behind one class, chosen by selector: pruning a hidden
 * record from its slot registry, toggling a menu expansion, computing the backdrop origin minus a
 * stored offset, and setting the backdrop quality. Each branch casts receiver and argument to the
 * types it expects, so a mismatched pair throws ClassCastException on invoke, and any selector
 * above 2 falls to the quality branch.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SwitchFunction0(
    private val receiver: Any?,
    private val argument: Any?,
    private val selector: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (selector) {
            0 -> {
                val registry = receiver as AnimatedNumericSlotRegistry
                val record = argument as AnimatedNumericSlotRecord
                // Drop the record once it is fully hidden and no longer animating
                if (record.visibilityState.isIdle &&
                    !record.visibilityState.currentState &&
                    !record.visibilityState.targetState
                ) {
                    registry.records.remove(record)
                }
                return Unit
            }

            1 -> {
                val state = receiver as MenuExpansionState
                state.toggle(argument)
                return Unit
            }

            2 -> {
                val state = receiver as ProgressiveBackdropState
                val offset = argument as MutableState<Offset>
                // For origin (100, 40) and a stored offset (30, 10) this returns Offset(70, 30).
                return state.origin - offset.value
            }

            else -> {
                (receiver as ProgressiveBackdropState).quality = argument as BackdropQuality
                return Unit
            }
        }
    }
}
