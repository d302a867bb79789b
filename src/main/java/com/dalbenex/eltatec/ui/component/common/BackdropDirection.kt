package com.dalbenex.eltatec.ui.component.common

/** The edge a progressive backdrop is anchored to. */
enum class BackdropDirection {
    Top,
    Bottom,
}
