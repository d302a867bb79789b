/*
 * Maps each call onto one message sent through the application-wide WebSocket client, pairing a
 * request object with a fixed event name. Methods with a Boolean result pass false as the third
 * argument and return the client's result. Methods without a result pass true and discard what the
 * client returns. The class holds no state, so calls can come in any order.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import java.util.UUID
import com.dalbenex.eltatec.data.model.websocket.GameOrderCreateRequest
import com.dalbenex.eltatec.data.model.websocket.GameOrderQueryRequest
import com.dalbenex.eltatec.data.model.websocket.GameSessionControlRequest
import com.dalbenex.eltatec.data.model.websocket.GameSessionStartRequest
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailRequest
import com.dalbenex.eltatec.data.model.websocket.StoreContextRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ExperienceServiceImpl @Inject constructor() : ExperienceService {

    override fun saveGameShopDetail(request: GameShopDetailRequest): Boolean =
        EltaTecApplication.webSocketClient.sendEvent(request, "game_shop_detail", false)

    /**
     * Sends game_session_finish for the session, passing a null timestamp through unchanged.
     */
    override fun recordVisit(sessionId: String, timestampMs: Long?) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameSessionControlRequest(sessionId, timestampMs),
            "game_session_finish",
            true
        )
    }

    override fun submitExperience(
        gameId: String,
        storeProductId: String,
        storeProvider: String,
        environment: String
    ): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        GameOrderCreateRequest(gameId, storeProductId, storeProvider, environment),
        "game_order_create",
        false
    )

    /**
     * Sends game_session_detail with only the session id, so the timestamp is left to the
     * request's default.
     */
    override fun clearExperience(sessionId: String) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameSessionControlRequest(sessionId),
            "game_session_detail",
            true
        )
    }

    /**
     * Sends game_session_start for the given game id.
     */
    override fun removeExperience(gameId: String) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameSessionStartRequest(gameId),
            "game_session_start",
            true
        )
    }

    /**
     * Sends game_session_resume for the session, with the timestamp as given.
     */
    override fun addExperience(sessionId: String, timestampMs: Long?) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameSessionControlRequest(sessionId, timestampMs),
            "game_session_resume",
            true
        )
    }

    /**
     * Sends game_session_pause for the session, with the timestamp as given.
     */
    override fun updateExperience(sessionId: String, timestampMs: Long?) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameSessionControlRequest(sessionId, timestampMs),
            "game_session_pause",
            true
        )
    }

    /**
     * Sends a game_purchase_list request. A null token is replaced by a fresh random UUID, so each
     * such call carries its own id. The context's first two fields are fixed, and only the
     * environment varies.
     */
    override fun hasExperience(environment: String, token: String?): Boolean =
        EltaTecApplication.webSocketClient.sendRequest(
            "game_purchase_list",
            false,
            token ?: UUID.randomUUID().toString(),
            StoreContextRequest("android", "wechat", environment)
        )

    /**
     * Works like hasExperience but asks for game_shop_list, with the same token fallback and
     * context.
     */
    override fun isExperienceValid(environment: String, token: String?): Boolean =
        EltaTecApplication.webSocketClient.sendRequest(
            "game_shop_list",
            false,
            token ?: UUID.randomUUID().toString(),
            StoreContextRequest("android", "wechat", environment)
        )

    /**
     * Sends game_order_query, passing either id through even when it is null.
     */
    override fun logExperience(orderId: String?, storeOrderId: String?) {
        EltaTecApplication.webSocketClient.sendEvent(
            GameOrderQueryRequest(orderId, storeOrderId),
            "game_order_query",
            true
        )
    }

}
