/*
 * Serializable request pairing a channel code with a Double interest score.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class UpdateChannelInterestScoreRequest (
    val channelCode: String,
    // 兴趣值
    val score: Double
): Serializable
