package com.dalbenex.eltatec.ui.component.main

import com.google.gson.JsonObject

/**
 * Immutable bundle of a generation, a store provider, JSON payment parameters, an order id and an
 * out-trade number.
 */
internal data class ExperienceLaunchCommand(
    val generation: Long,
    val storeProvider: String,
    val payParams: JsonObject,
    val orderId: String,
    val outTradeNo: String
)
