package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 接力列表条目 `{ sequence, checkin }`。
 */
data class CheckinSeriesEntry(
    val sequence: Int = 0,
    val checkin: CheckinDetail = CheckinDetail(),
) : Serializable
