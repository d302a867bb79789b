package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene

/** Ends the planet map's lifecycle tracking of its character scene: the observer leaves the owner. */
class PlanetMapViewDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver,
    private val scene: CharacterScene,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
