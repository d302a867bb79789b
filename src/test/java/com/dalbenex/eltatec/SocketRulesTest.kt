/*
 * Checks socket-level rules: stale home-notification revisions are ignored, sends to unknown users
 * end rejected, non-contacts' notification modes are not kept, and online binding needs the
 * socket.
 */
package com.dalbenex.eltatec

import com.dalbenex.eltatec.data.websocket.service.decodeWebSocketEvent
import com.dalbenex.eltatec.ui.component.chat.ChatDeliveryStatus
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SocketRulesTest : BehindGate() {
    @Test
    fun homeNotificationsApplyOnlyNewerRevisionsOfTheStream() {
        val peer = Peer()
        logInAndConnect()
        peer.send("online_mode_binding_request", JsonObject().apply { addProperty("targetUserCode", main.userState.value.userCode) })
        val store = main.homeNotifications
        await("the request shows on the home panel") { store.items.value.any { it.kind == "online_request" } }
        settle(500)
        val revision = store.revision!!
        // Feeds the handler a home_notifications event for the store's own stream, with no items,
        // as if it came on the current connection.
        fun push(revision: Long) = handler!!.handleSocketEvent(decodeWebSocketEvent(
            """{"type":"home_notifications","payload":{"success":true,"message":"","streamId":"${store.streamId}",
               "revision":$revision,"items":[]}}"""), EltaTecApplication.webSocketClient.connectionId)

        // An equal revision is stale and leaves the items in place; one higher is applied and
        // empties them.
        push(revision) // a replay of the same revision is stale
        assertTrue(store.items.value.isNotEmpty())
        push(revision + 1)
        assertTrue(store.items.value.isEmpty())
        peer.close()
    }

    @Test
    fun chatMessageToAnUnknownUserIsRejected() {
        logInAndConnect()
        // The send is accepted locally; the rejection arrives later as a delivery status.
        assertTrue(coordinator.sendMessage("anyone?", 0, targetCode = "Unobody"))
        await("rejection") { ChatDeliveryStatus.REJECTED in chat.deliveries.statuses.values }
    }

    @Test
    fun notificationModeOfANonContactIsNotSaved() {
        val peer = Peer()
        logInAndConnect()
        chat.setNotificationMode(1, peer.userCode)
        // One write waits for the server; once it is answered the queue empties and no mode is
        // kept.
        assertEquals(1, chat.pendingWrites.size)
        await("answer") { chat.pendingWrites.isEmpty() }
        assertNull(chat.getIncomingNotificationModeFor(peer.userCode))
        peer.close()
    }

    @Test
    fun onlineModeRequestNeedsTheSocket() {
        val peer = Peer()
        logIn()
        disconnect()
        // With the socket down, an alert is raised and the backend records no request for the
        // peer.
        main.bindOnlineDevice(3, peer.userCode)
        assertEquals(activity.getString(2131952848), main.ribbonAlert)
        assertTrue(backend.state.bindingRequests.values.none { it.get("receiverUserCode").asString == peer.userCode })
        peer.close()
    }
}
