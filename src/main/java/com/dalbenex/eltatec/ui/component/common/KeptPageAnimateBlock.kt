/*
 * Suspends until one page's transition state has animated to the EnterExitState mapped for that
 * page.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.EnterExitState
import kotlinx.coroutines.CoroutineScope

internal class KeptPageAnimateBlock(
    private val page: KeptPage<*>,
    private val targets: Map<KeptPage<*>, EnterExitState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // getValue throws if the page has no entry in targets.
        page.transitionState.animateTo(targets.getValue(page))
    }
}
