package com.dalbenex.eltatec

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Tells the screens that a login has completed, once per login. */
class AppLoginManager {
    private val mutableLoginEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginEvent: SharedFlow<Unit> = mutableLoginEvent

    fun notifyLogin() {
        mutableLoginEvent.tryEmit(Unit)
    }
}
