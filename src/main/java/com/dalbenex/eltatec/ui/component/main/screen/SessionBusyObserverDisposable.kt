/*
 * Effect cleanup that stops a lifecycle observer and clears the session busy flag when the
 * composable leaves composition.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.LifecycleStateObserver
import com.eltatec.ui.component.main.screen.updateSessionBusy

import kotlin.jvm.internal.Ref

class SessionBusyObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val ref: Ref.BooleanRef,
    private val model: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no later lifecycle event can set the busy flag again
        // after it is cleared to false.
        owner.lifecycle.removeObserver(observer)
        updateSessionBusy(ref, model, false)
    }
}
