package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.websocket.service.ReceivedWebSocketMessage
import com.dalbenex.eltatec.utils.SocketStopReason
import com.dalbenex.eltatec.utils.WebSocketClient
import kotlinx.coroutines.launch

class WebSocketHandlerSocketListener(
    private val webSocketHandler: WebSocketHandler
) : WebSocketClient.SocketListener {

    override fun onConnected() {
        // Captured before launching so the coroutine acts on the connection that raised this
        // event, not a later one.
        val connectionId = EltaTecApplication.webSocketClient.connectionId
        webSocketHandler.lifecycleScope.launch(block = ConnectedSessionSetup(connectionId, webSocketHandler))
    }

    override fun onDisconnected() {
        // Captured on the callback thread; the coroutine compares it with the current id to skip
        // stale disconnects.
        val connectionId = EltaTecApplication.webSocketClient.connectionId
        val handler = webSocketHandler
        handler.lifecycleScope.launch {
            // A newer connection has already replaced the one that dropped.
            if (connectionId != EltaTecApplication.webSocketClient.connectionId) return@launch
            val mainViewModel = handler.mainViewModel

            // Home notification state belongs to a single connection.
            val homeNotifications = mainViewModel.homeNotifications
            val currentConnectionId = EltaTecApplication.webSocketClient.connectionId
            // Snapshots cached for another connection are dropped so they are not shown for this
            // one.
            if (homeNotifications.connectionId != currentConnectionId) {
                homeNotifications.connectionId = currentConnectionId
                homeNotifications.streamId = null
                homeNotifications.revision = null
            }
            mainViewModel.refreshHomeNotifications()

            val cardImport = mainViewModel.cardImport
            // Only a search still in the "finding" phase is cancelled and marked failed.
            if (cardImport.phase == "finding") {
                cardImport.job?.cancel()
                cardImport.fail(2131952818)
            }

            // Category changes still waiting for the server can no longer be confirmed.
            val pendingCategories = PendingContactCategories.categories.values.toList()
            // Copied before clearing so the reverts iterate a snapshot while the shared map is
            // already empty.
            PendingContactCategories.categories.clear()
            for (category in pendingCategories) {
                mainViewModel.revertPendingContactCategory(category)
            }

            handler.overlayState.set(null)
            mainViewModel.networkConnected = false
            mainViewModel.eventShare.reset()
            handler.playbackController.player.stop()
            mainViewModel.clearTypingIndicators()
            mainViewModel.pendingUnifiedContentOpenCode = null
            mainViewModel.pendingAcks.clear()
            mainViewModel.sendQueue.items.clear()
            mainViewModel.refreshSendState()

            val composerSession = mainViewModel.composerSession
            // A publish still waiting for the server ends as a failed send: its flags and the
            // pending update are cleared.
            composerSession.finishPublish(connected = false)

            mainViewModel.clearPendingRequests()
            mainViewModel.clearActiveSubscriptions()
            handler.chatViewModel.updateConnectionId(null)
            // The status text is replaced only while an upload is in progress.
            if (mainViewModel.contentUpload.isUploading) {
                mainViewModel.uploadStatusText = handler.activity.getString(2131952818)
            }
        }
    }

    override fun onStopped(reason: SocketStopReason) {
        val connectionId = EltaTecApplication.webSocketClient.connectionId
        val handler = webSocketHandler
        // Read now, alongside the connection id, so the stop is handled against the session that
        // was current when it occurred.
        val sessionGeneration = handler.mainViewModel.unifiedContentService.sessionGeneration
        handler.lifecycleScope.launch(block = ConnectionStoppedAction(connectionId, sessionGeneration, handler, reason))
    }

    override fun onMessage(message: ReceivedWebSocketMessage) {
        // Incoming messages are not handled by this listener.
    }
}
