package com.dalbenex.eltatec.ui.component.common

/** How a backdrop behind content is drawn: a plain scrim, a uniform blur, or a blur that grows towards the edge. */
enum class BackdropQuality {
    Scrim,
    Uniform,
    Progressive,
}
