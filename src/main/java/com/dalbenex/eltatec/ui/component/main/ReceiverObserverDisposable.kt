/*
 * Disposal result that unregisters the location receiver and the settings content observer. It
 * then removes every callback and message still queued on the handler, because null matches all of
 * them.
 */
package com.dalbenex.eltatec.ui.component.main

import android.os.Handler

class ReceiverObserverDisposable(
    private val context: android.content.Context,
    private val locationSettings: LocationSettingsReceiver,
    private val observer: SettingsContentObserver,
    private val handler: Handler
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(locationSettings)
        context.contentResolver.unregisterContentObserver(observer)
        handler.removeCallbacksAndMessages(null)
    }
}
