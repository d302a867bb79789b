/*
 * Forwards a page to the callback held in state once the page has settled.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class BlurReplaceStateCollector(
    private val state: State<((KeptPage<*>) -> Unit)?>,
) : FlowCollector<Triple<KeptPage<*>, KeptPage<*>?, Boolean>> {
    override suspend fun emit(value: Triple<KeptPage<*>, KeptPage<*>?, Boolean>) {
        val (page, lastPage, isTransitioning) = value
        // Fires only when no transition is running and the page matches lastPage; a null callback
        // skips the report.
        if (!isTransitioning && page == lastPage) state.value?.invoke(page)
    }
}
