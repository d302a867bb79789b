/*
 * Exposes a stream of content messages for the planet feature.
 */
package com.dalbenex.eltatec.data.websocket.service

import kotlinx.coroutines.flow.Flow

interface PlanetService {
    fun observeMessages(): Flow<ContentMessage>
}
