/*
 * Starts one child coroutine per moving page in the given scope, each animating that page's
 * transition state toward its target.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.EnterExitState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class KeptPageAnimateAllBlock(
    private val moving: List<KeptPage<*>>,
    private val targets: Map<KeptPage<*>, EnterExitState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The launches run concurrently and are not awaited here.
        moving.forEach { page ->
            scope.launch { KeptPageAnimateBlock(page, targets).invoke(this) }
        }
    }
}
