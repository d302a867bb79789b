package com.eltatec.ui.component.main.screen

import androidx.compose.ui.unit.IntOffset

/** Placement of the composer popup: its offset, whether it sits below the anchor, and the arrow's x position. */
data class ComposerPopupPlacement(val offset: IntOffset, val below: Boolean, val arrowX: Float)
