package com.eltatec.ui.component.main.screen

/**
 * When both flags are set, the avatar is shrunk and the bubble stays closed.
 */
data class PlanetPostMarkerState(
    val isSelected: Boolean,
    val isCollapsing: Boolean,
) {
    /** 선택되었거나 접히는 중이면 0.5, 평상시 1.0 */
    val avatarScale: Float
        get() = if (isSelected || isCollapsing) 0.5f else 1f

    /** 선택되었고 접히는 중이 아닐 때만 열린다 */
    val bubbleOpen: Boolean
        get() = isSelected && !isCollapsing
}
