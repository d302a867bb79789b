/*
 * A view state is either one main page or one navigation destination, each wrapped in its own
 * case.
 */
package com.dalbenex.eltatec.ui.component.main.navigation

import com.eltatec.ui.component.main.screen.MainScreen

sealed interface ViewState {
    data class MainPage(val page: MainScreen) : ViewState

    data class Destination(val destination: NavigationDestination) : ViewState
}
