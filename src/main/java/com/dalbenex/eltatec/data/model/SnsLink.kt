package com.dalbenex.eltatec.data.model

import java.io.Serializable

/** One link on a public profile: the network it belongs to ([snsType]) and its address. */
data class SnsLink(
    val snsType: String = "",
    val url: String = "",
) : Serializable
