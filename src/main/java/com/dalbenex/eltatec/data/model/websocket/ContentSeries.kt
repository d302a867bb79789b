/*
 * Groups a series code with its surfaces and members, each defaulting to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeries(
    val seriesCode: String = "",
    val surfaces: List<String> = emptyList(),
    val members: List<ContentSeriesMember> = emptyList()
) : Serializable
