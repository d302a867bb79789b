/*
 * Forwards each Boolean from a flow to the gate as the active flag of one fixed owner.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate

    internal class OwnerActiveCollector(
        private val gate: SquareScrollWorkGate,
        private val owner: Any
    ) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            gate.setOwnerActive(owner, value)
        }
    }
