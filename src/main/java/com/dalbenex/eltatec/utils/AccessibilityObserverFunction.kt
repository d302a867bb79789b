/*
 * Hooks an AccessibilityManager touch exploration listener and a lifecycle observer into a Compose
 * disposable effect, and removes both when the effect is disposed. The two public constructors
 * take the same arguments but in a different order, and that order sets the private kind: manager
 * first gives 0, lifecycle first gives 1. Kind 0 passes touchExplorationState to the listener and
 * observedState to the observer. Kind 1 swaps which state each one gets, and it also passes
 * different mode numbers.
 */
package com.dalbenex.eltatec.utils

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

internal class AccessibilityObserverFunction private constructor(
    private val manager: AccessibilityManager,
    private val lifecycle: Lifecycle,
    private val touchExplorationState: MutableState<Boolean>,
    private val observedState: MutableState<Boolean>,
    private val kind: Int,
) : (DisposableEffectScope) -> Any {

    /**
     * Manager-first order selects kind 0. Callers choose the branch only by the order of their
     * arguments, so swapping them changes which state each helper writes.
     */
    constructor(
        manager: AccessibilityManager,
        lifecycle: Lifecycle,
        touchExplorationState: MutableState<Boolean>,
        observedState: MutableState<Boolean>,
    ) : this(manager, lifecycle, touchExplorationState, observedState, 0)

    /**
     * Lifecycle-first order selects kind 1.
     */
    constructor(
        lifecycle: Lifecycle,
        manager: AccessibilityManager,
        touchExplorationState: MutableState<Boolean>,
        observedState: MutableState<Boolean>,
    ) : this(manager, lifecycle, touchExplorationState, observedState, 1)

    override fun invoke(value: DisposableEffectScope): Any = when (kind) {
        0 -> {
            val listener = TouchExplorationStateListener(touchExplorationState, 0)
            val observer = ResumedStateObserver(lifecycle, observedState, 0)
            manager.addTouchExplorationStateChangeListener(listener)
            lifecycle.addObserver(observer)
            // onDispose returns the DisposableEffectResult, and invoke returns it as Any so the
            // effect gets its required cleanup result. Both registrations are undone there,
            // whichever branch ran.
            value.onDispose {
                manager.removeTouchExplorationStateChangeListener(listener)
                lifecycle.removeObserver(observer)
            }
        }
        else -> {
            val observer = ResumedStateObserver(lifecycle, touchExplorationState, 2)
            val listener = TouchExplorationStateListener(observedState, 1)
            lifecycle.addObserver(observer)
            manager.addTouchExplorationStateChangeListener(listener)
            value.onDispose {
                manager.removeTouchExplorationStateChangeListener(listener)
                lifecycle.removeObserver(observer)
            }
        }
    }
}
