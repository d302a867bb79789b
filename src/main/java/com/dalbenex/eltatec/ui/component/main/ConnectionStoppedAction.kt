/*
 * Reacts to a socket stop only when both the connection id and the content service session
 * generation still equal the captured values; otherwise it does nothing. A replaced session shows
 * an error message, and every other stop reason triggers logout.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.utils.SocketStopReason
import kotlinx.coroutines.CoroutineScope

internal class ConnectionStoppedAction(
    private val connectionId: Long,
    private val generation: Long,
    private val handler: WebSocketHandler,
    private val reason: SocketStopReason
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (connectionId != EltaTecApplication.webSocketClient.connectionId ||
            generation != handler.mainViewModel.unifiedContentService.sessionGeneration
        ) return
        when (reason) {
            SocketStopReason.SESSION_REPLACED -> handler.mainViewModel.showErrorRes(R.string.session_replaced)
            else -> handler.mainViewModel._logout.value = true
        }
    }
}
