package com.dalbenex.eltatec.ui.component.common

/** Whether a symbol effect repeats continuously or now and then. */
enum class FcSymbolRepeat {
    Continuous,
    Periodic,
}
