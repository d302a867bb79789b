package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.OnlineModeBinding
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot

/** What the avatar menu and the map show of online mode: the binding, whether a request of ours is out, the peer's last place. */
data class OnlineModeMenuState(
    val binding: OnlineModeBinding? = null,
    val sessionActive: Boolean = false,
    val isRequesting: Boolean = false,
    val isConnected: Boolean = false,
    val latestPeerLocation: OnlineModePeerLocationSnapshot? = null,
)
