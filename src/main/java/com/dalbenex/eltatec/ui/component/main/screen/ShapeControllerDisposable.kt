/*
 * Ties a lifecycle observer and a shape layer controller to one DisposableEffect so both are torn
 * down together when it is disposed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.eltatec.ui.component.main.screen.ExperienceShapeLayerController

/** Removes the lifecycle observer and disables shape effects when the DisposableEffect leaves composition. */
class ShapeControllerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val shapeLayerController: ExperienceShapeLayerController
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it receives no lifecycle events once effects are off.
        lifecycleOwner.lifecycle.removeObserver(observer)
        shapeLayerController.effectsEnabled = false
    }
}
