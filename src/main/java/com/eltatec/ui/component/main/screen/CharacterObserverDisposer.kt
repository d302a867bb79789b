package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene

/**
 * Only hides and pauses the scene; it does not set released or clear the map.
 */
private class CharacterObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: CharacterLifecycleObserver,
    private val scene: CharacterScene,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the lifecycle observer, then mark the scene as neither visible nor resumed.
        owner.lifecycle.removeObserver(observer)
        scene.updateVisibility(visible = false, active = false)
    }
}
