/*
 * Runs one of several deferred main-screen actions chosen by action. The types of first and second
 * depend on that choice. Actions 0 to 2 act through sessions, view models or the web socket and
 * return Unit. Any other action returns a Boolean visibility check.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.PlanetGameViewRequest
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.MainScreen

/**
 * Deferred callback shared by several main-screen actions; [action] selects which one runs.
 */
class MainDeferredAction(
    private val first: Any?,
    private val second: Any?,
    private val action: Int
) : () -> Any {
    override fun invoke(): Any {
        when (action) {
            0 -> {
                val contentUploadSession = first as ContentUploadSession
                val string = second as String
                // The cancel happens only while the session is still on the captured id, so a
                // late-running cancel cannot stop a later upload.
                if (contentUploadSession.activeContentUploadSessionId == string) {
                    contentUploadSession.cancelUpload(true)
                }
                return Unit
            }
            1 -> {
                val mainViewModel = first as MainViewModel
                val navigationDestination = second as NavigationDestination
                // second must be an ActivityChapters destination or the cast throws. Its eventCode
                // is carried into the summary destination.
                val string = (navigationDestination as NavigationDestination.ActivityChapters).eventCode
                val activitySummary = NavigationDestination.ActivitySummary(string)
                mainViewModel.navigate(activitySummary)
                return Unit
            }
            2 -> {
                val mainViewModel = first as MainViewModel
                val planetViewModel = second as PlanetViewModel
                EltaTecApplication.webSocketClient.send(PlanetGameViewRequest(false))
                planetViewModel.resetExperience()
                planetViewModel.updateExperienceMode()
                // In planet mode, Home is reached by popping to the root, which is skipped when
                // the stack is already empty. Otherwise Home is selected directly.
                if (mainViewModel.isPlanetMode(planetViewModel)) {
                    if (!mainViewModel.navigationStack.isEmpty()) {
                        mainViewModel.navigateToRoot(MainScreen.Home)
                    }
                } else {
                    mainViewModel.selectScreen(MainScreen.Home)
                }
                return Unit
            }
            else -> {
                val visibleState = first as MutableState<*>
                val activity = second as MainActivity
                // The result is true only when the state holds true and the chat bottomSheetState
                // is false. The state value must be a Boolean.
                return visibleState.value as Boolean && !activity.chatViewModel.bottomSheetState
            }
        }
    }
}
