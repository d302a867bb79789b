/*
 * Content observer that asks MainViewModel to refresh its frontend state on each reported change,
 * delivered through the given handler.
 */
package com.dalbenex.eltatec.ui.component.main

import android.database.ContentObserver
import android.os.Handler

class SettingsContentObserver(handler: Handler, private val main: MainViewModel) :
    ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        main.refreshFrontendState()
    }
}
