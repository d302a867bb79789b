package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

/**
 * Grid content item response
 */
@StabilityInferred(parameters = 0)
data class GridContentItemResponse(
    val squareContent: ContentItem = ContentItem(),
    val gridPosition: List<Int> = emptyList(),
    val gridSize: List<Int> = emptyList(),
    val height: Float = 0f,
    val pageLength: Int = 0
) : Serializable
