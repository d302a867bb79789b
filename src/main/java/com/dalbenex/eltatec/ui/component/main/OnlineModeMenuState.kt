package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.OnlineModeBinding

/** What the avatar menu shows of online mode: the binding, and whether a request of ours is out. */
data class OnlineModeMenuState(
    val binding: OnlineModeBinding? = null,
    val sessionActive: Boolean = false,
    val isRequesting: Boolean = false,
    val isConnected: Boolean = false,
)
