/*
 * Holds runtime settings read by Gson, with each field bound to the JSON key of the same name.
 */
package com.dalbenex.eltatec.data.model

import com.google.gson.annotations.SerializedName

data class MobileRuntimeConfig(
    @SerializedName("agoraAppId")
    val agoraAppId: String = "",
    @SerializedName("configVersion")
    val configVersion: String = "",
    @SerializedName("agoraEnabled")
    val agoraEnabled: Boolean = false
)
