package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp

@Stable
class ChatBottomPanelCollapse(initiallyCollapsed: Boolean) {
    /**
     * Runs from 0 when expanded to 1 when collapsed, and starts at the end that matches
     * initiallyCollapsed.
     */
    val progress = Animatable(if (initiallyCollapsed) 1f else 0f)
    var isCollapsed by mutableStateOf(initiallyCollapsed)
    var isDragging by mutableStateOf(false)
    var overscroll by mutableFloatStateOf(0f)
    var controlsHeight by mutableIntStateOf(0)
    var midpointCrossings by mutableIntStateOf(0)
    /**
     * Plain field, not snapshot state, so assigning it causes no recomposition.
     */
    var dragTarget: LayoutCoordinates? = null

    companion object {
        val capsuleWidth = 46.dp
        val capsuleHeight = 15.dp
        /**
         * The bar row is exactly as tall as the capsule, so changing capsuleHeight moves both.
         */
        val barRowHeight = capsuleHeight
        val dragTargetWidth = 160.dp
        val dragTargetHeight = 48.dp
        val collapsedBottomInset = 48.dp
        val heldLineStretch = 4.dp
        val heldPillStretch = 8.dp
        val expandedCornerRadius = 24.dp
        val sectionPeakBlur = 4.dp
    }
}
