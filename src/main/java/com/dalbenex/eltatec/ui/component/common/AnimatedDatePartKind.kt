package com.dalbenex.eltatec.ui.component.common

/** The field of a formatted date that a part of AnimatedDateText shows. */
enum class AnimatedDatePartKind {
    YEAR,
    MONTH,
    DAY,
    WEEKDAY,
    LITERAL,
    OTHER,
}
