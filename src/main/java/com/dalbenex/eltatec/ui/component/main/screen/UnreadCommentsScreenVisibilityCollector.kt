package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class UnreadCommentsScreenVisibilityCollector(
    private val triggered: Ref.BooleanRef,
    private val onTrigger: State<() -> Unit>
) : FlowCollector<Pair<Boolean, Boolean>> {
    // Fires the callback once per rise of the second flag; resets when the first flag drops.
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (hasMore, shouldLoad) = value
        // A false first flag clears the latch, so a later rise can fire again.
        if (!hasMore) {
            triggered.element = false
        } else if (shouldLoad && !triggered.element) {
            triggered.element = true
            // Reads the State at call time, so the latest callback runs.
            onTrigger.value.invoke()
        }
    }
}
