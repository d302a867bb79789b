package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider

/** Observes the lifecycle for the map's location provider or experience shape layer and sets its initial state. */
class LifecycleEffectHandler(private val lifecycleOwner: LifecycleOwner, private val target: Any,
    private val isActive: Boolean, private val isVisible: Boolean, private val variant: Int,) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return when (variant) { // Location provider and experience shape layer hooks.
            0 -> {
                // Variant 0 requires a UnifiedMapLocationProvider and any other variant an
                // ExperienceShapeLayerController. A target of the wrong type throws
                // ClassCastException.
                val provider = target as UnifiedMapLocationProvider
                val observer = LifecycleActivationObserver(provider, isActive, isVisible, lifecycleOwner,)
                lifecycleOwner.lifecycle.addObserver(observer)
                // The provider needs at least STARTED, while the shape layer effects below need
                // RESUMED. Both also need isActive and isVisible.
                provider.setActive(isActive && isVisible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED,))
                // The returned result keeps the owner, observer and provider for when the effect
                // is disposed.
                PlanetMapOnDispose16(lifecycleOwner, observer, provider,)
            }
            else -> {
                val controller = target as ExperienceShapeLayerController
                val observer = LifecycleActivationObserver(controller, isActive, lifecycleOwner, isVisible,)
                lifecycleOwner.lifecycle.addObserver(observer)
                controller.effectsEnabled = isActive && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED,) && isVisible
                PlanetMapOnDispose72(lifecycleOwner, observer, controller,)
            }
        }
    }
}

/** Ends the location provider's lifecycle tracking: the observer leaves the owner and the provider stops. */
internal class PlanetMapOnDispose16(
    private val owner: LifecycleOwner,
    private val observer: LifecycleActivationObserver,
    private val provider: UnifiedMapLocationProvider,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        provider.setActive(false)
    }
}

/** Ends the shape layer's lifecycle tracking: the observer leaves the owner and the stroke effects stop. */
internal class PlanetMapOnDispose72(
    private val owner: LifecycleOwner,
    private val observer: LifecycleActivationObserver,
    private val controller: ExperienceShapeLayerController,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        controller.effectsEnabled = false
    }
}
