/*
 * Singleton PlanetService that builds its message flow from the application-wide WebSocket client
 * and the injected UnifiedContentService through observeSocketMessages.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PlanetServiceImpl @Inject constructor(
    private val unifiedContentService: UnifiedContentService
) : PlanetService {

    override fun observeMessages(): Flow<ContentMessage> =
        observeSocketMessages(EltaTecApplication.webSocketClient, unifiedContentService)

}
