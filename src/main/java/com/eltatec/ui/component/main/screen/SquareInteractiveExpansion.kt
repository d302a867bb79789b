package com.eltatec.ui.component.main.screen

/**
 * Callbacks driving an interactive expansion: [begin] reports whether it started, [update] takes
 * two float values, [end] takes a flag.
 */
class SquareInteractiveExpansion(
    val begin: () -> Boolean,
    val update: (Float, Float) -> Unit,
    val end: (Boolean) -> Unit,
)
