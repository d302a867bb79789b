/*
 * Holds a character model url with optional walk and run speeds, decoded by its adapter.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.io.Serializable

@JsonAdapter(GeoGameCharacterAssetAdapter::class)
data class GeoGameCharacterAsset(
    val url: String = "",
    val walkSpeed: Double? = null,
    val runSpeed: Double? = null
) : Serializable
