/*
 * Disposal result that detaches the given MainResumeObserver from the owner's lifecycle when its
 * effect leaves composition.
 */
package com.dalbenex.eltatec.ui.component.main

class ObserverDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: MainResumeObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
