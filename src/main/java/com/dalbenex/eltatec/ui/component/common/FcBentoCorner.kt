package com.dalbenex.eltatec.ui.component.common

/** A corner of a bento group box (start and end follow the layout direction). */
enum class FcBentoCorner {
    TopStart,
    TopEnd,
    BottomEnd,
    BottomStart,
}
