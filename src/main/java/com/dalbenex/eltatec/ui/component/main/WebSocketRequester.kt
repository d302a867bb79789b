/*
 * Sends a WebSocket request through the application's shared client and returns sendRequest's
 * result. requestType chooses between event detail, game shop detail and event list. The first
 * argument supplies the payload and the second the request id.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.EventRequest
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailRequest

class WebSocketRequester(
    private val requestType: Int,
) : Function2<Any?, Any?, Boolean> {

    override fun invoke(p1: Any?, tag: Any?): Boolean {
        // The tag must be a String. It becomes the request id for every type, and no request is
        // retried.
        val requestCode = tag as String
        return when (requestType) {
            0 -> EltaTecApplication.webSocketClient.sendRequest(
                eventType = "get_event_detail",
                retry = false,
                requestId = requestCode,
                payloadObj = mapOf("eventCode" to p1 as String),
            )

            // The id is sent twice, once in the envelope and once inside the payload, along with
            // fixed platform, store and environment values.
            1 -> EltaTecApplication.webSocketClient.sendRequest(
                eventType = "game_shop_detail",
                retry = false,
                requestId = requestCode,
                payloadObj = GameShopDetailRequest(
                    requestId = requestCode,
                    gameId = p1 as String,
                    platform = "android",
                    storeProvider = "wechat",
                    environment = "production",
                ),
            )

            else -> EltaTecApplication.webSocketClient.sendRequest(
                eventType = "get_event_list",
                retry = false,
                requestId = requestCode,
                payloadObj = p1 as EventRequest,
            )
        }
    }
}
