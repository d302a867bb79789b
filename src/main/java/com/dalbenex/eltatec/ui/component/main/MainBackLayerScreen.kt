package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.main.navigation.toRouteString

/**
 * Prefixes keep main-page and destination identities distinct even when a page name equals a route
 * string.
 */
internal fun ribbonTrailingIdentity(viewState: ViewState): String = when (viewState) {
    is ViewState.MainPage -> "main-${viewState.page.name}"
    is ViewState.Destination -> "destination-${viewState.destination.toRouteString()}"
}
