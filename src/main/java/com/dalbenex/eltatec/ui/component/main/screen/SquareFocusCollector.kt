/*
 * Flow collector that releases the focus's current owner each time a value arrives; the emitted
 * Int itself is never read.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.SquareInteractionFocus

private class SquareFocusCollector(
    private val focus: SquareInteractionFocus
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        focus.releaseOwner(focus.owner)
    }
}
