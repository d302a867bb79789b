package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import com.dalbenex.eltatec.data.model.Square
import java.io.Serializable

/**
 * Grid content response - represents a square with grid position
 */
@StabilityInferred(parameters = 0)
data class GridContentResponse(
    val squareContent: Square = Square(),
    val gridPosition: List<Int> = emptyList(),
    val gridSize: List<Int> = emptyList(),
    val height: Float = 0f,
    val pageLength: Int = 0
) : Serializable
