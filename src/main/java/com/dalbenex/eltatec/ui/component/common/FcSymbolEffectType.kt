package com.dalbenex.eltatec.ui.component.common

/** An animation played on a symbol icon (FcSymbolIcon). */
enum class FcSymbolEffect {
    Bounce,
    Pulse,
    Wiggle,
    Breathe,
}
