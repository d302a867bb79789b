package com.dalbenex.eltatec.ui.component.common

/** The point content scales about while it scrolls in or out. */
enum class VerticalScrollTransitionAnchor {
    Center,
    Bottom,
    OppositeEdge,
}
