/*
 * Goes back one step when an ended-session id matches the session of the GameSessionDetail
 * currently on screen. Any other view state, or a different session's id, leaves navigation
 * unchanged.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Leaves the game session detail when the session shown there has ended.
 */
internal class SessionEndedCollector(private val mainViewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if ((mainViewModel.viewState as? ViewState.Destination)?.destination.let { it as? NavigationDestination.GameSessionDetail }
                ?.sessionId == value
        ) {
            mainViewModel.navigateBack()
        }
    }
}
