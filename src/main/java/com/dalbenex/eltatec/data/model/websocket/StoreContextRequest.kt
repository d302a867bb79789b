/*
 * Holds three required strings: platform, store provider and environment, all serializable
 * together.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class StoreContextRequest(
    val platform: String,
    val storeProvider: String,
    val environment: String
) : Serializable
