/*
 * Derives the selected (sessionId, gameId) pair from a reported game detail and hands it to the
 * view model only when it differs from the current one.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.GameDetail

internal suspend fun updateReportedGameSession(activity: MainActivity, reportedDetail: GameDetail?) {
    with(activity) {
        // This is null unless both ids are present and non-blank; for example, sessionId "s1" with
        // a blank gameId gives null.
        val nextSession =
            reportedDetail
                ?.session
                ?.sessionId
                ?.takeIf(String::isNotBlank)
                ?.let { sessionId ->
                    reportedDetail
                        .game
                        ?.gameId
                        ?.takeIf(String::isNotBlank)
                        ?.let { gameId -> sessionId to gameId }
                }
        if (mainViewModel.selectedGameSession != nextSession) {
            mainViewModel.selectedGameSession = nextSession
            mainViewModel.onSelectedGameSessionChanged()
        }
    }
}
