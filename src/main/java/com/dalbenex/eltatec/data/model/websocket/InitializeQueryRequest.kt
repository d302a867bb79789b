/*
 * Bundles the parameters for initializing a query, including three nested request objects, as a
 * java.io.Serializable value.
 */
package com.dalbenex.eltatec.data.model.websocket

/**
 * Only the three nested requests lack defaults and must be supplied; count falls back to 64,
 * deviceType to "android" and dpi to 0.
 */
data class InitializeQueryRequest(
    val resolutionRatio: String? = null,
    val count: Int = 64,
    val deviceType: String = "android",
    val dpi: Float = 0f,
    val recordUserAdditionalInfo: RecordUserAdditionalInfoRequest,
    val uiStateUpdate: UiStateUpdateRequest,
    val gamePurchaseList: StoreContextRequest,
) : java.io.Serializable
