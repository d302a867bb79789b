package com.dalbenex.eltatec.ui.component.common

/** The place a traveling card is shown in: the feed, or the detail view it flies to. */
enum class TravelingCardRole {
    FEED,
    DETAIL,
}
