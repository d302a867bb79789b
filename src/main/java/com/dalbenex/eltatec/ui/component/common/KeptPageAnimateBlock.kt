package com.dalbenex.eltatec.ui.component.common

import kotlinx.coroutines.CoroutineScope

private class KeptPageAnimateBlock(
    private val page: KeptPage,
    private val targets: Map<KeptPage, Any>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // getValue throws NoSuchElementException when targets has no entry for this page.
        page.transitionState.animateTo(targets.getValue(page))
    }
}
