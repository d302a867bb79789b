package com.dalbenex.eltatec.ui.component.common

/** The direction a symbol effect moves the icon. */
enum class FcSymbolDirection {
    Default,
    Up,
    Down,
    Left,
    Right,
    Forward,
    Backward,
    Clockwise,
    CounterClockwise,
}
