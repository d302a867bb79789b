package com.eltatec.ui.component.main.screen

// Page area inside its container: left/top offset plus width and height.
data class SquarePageBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
