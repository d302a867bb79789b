/*
 * Receiver that asks MainViewModel to refresh its frontend state on any broadcast it receives and
 * ignores the intent's contents.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationSettingsReceiver(private val main: MainViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        main.refreshFrontendState()
    }
}
