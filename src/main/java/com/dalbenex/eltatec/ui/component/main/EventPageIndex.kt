package com.dalbenex.eltatec.ui.component.main

/** The pages of an event detail, in menu order; THINGS_TO_KNOW only when it has a play notice. */
enum class EventPageIndex {
    OVERVIEW,
    THINGS_TO_KNOW,
    PARTICIPANTS,
}
