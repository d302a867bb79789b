package com.dalbenex.eltatec.ui.component.main.layout

/** Layout facts about the ribbon's center zone. */
data class NavigationRibbonCenterContext(
    val isActive: Boolean,
    val freeWidth: Float,
    val isWide: Boolean,
)
