/*
 * Tears down a kept page's lifecycle when its effect leaves composition: it clears the pending
 * refresh, stops observing the parent lifecycle, and destroys the registry where allowed.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle

internal class KeptPageLifecycleDisposable(
    private val owner: KeptPageLifecycleOwner,
) : DisposableEffectResult {
    override fun dispose() {
        owner.pendingRefresh = false
        owner.parent.removeObserver(owner.stateObserver)
        // 아직 INITIALIZED 상태인 레지스트리는 DESTROYED로 옮기지 않는다.
        if (owner.registry.currentState != Lifecycle.State.INITIALIZED) {
            owner.registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
