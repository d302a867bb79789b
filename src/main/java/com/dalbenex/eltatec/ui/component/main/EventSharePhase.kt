package com.dalbenex.eltatec.ui.component.main

/** What a shared link names: an event, or a city-explorer shop (an experience). */
enum class ShareLinkKind { EVENT, EXPERIENCE }

/** Where loading a shared link stands. */
enum class EventSharePhase { LOADING, WAITING, REFRESHING, RETRYABLE, UNAVAILABLE, READY }
