package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 位置需求：[active] 表示是否启用，[intervalMs] 为间隔毫秒数。
 */
data class PlanetLocationDemand(
    val active: Boolean = false,
    val intervalMs: Long = 0
) : Serializable
