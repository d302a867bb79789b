/*
 * Renders a lock confirmation button whose click runs MainScreenActions with action code 3. It
 * receives the caller's view model and dialog and text states, and it is styled muted on surface
 * with lockConfirmLabel as its content.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.MainScreenActions

/**
 * Both states are owned by the caller and are only passed through to the click action.
 */
internal class SettingScreenMenuAction5(
    private val mainViewModel: MainViewModel,
    private val dialogState: MutableState<Boolean>,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = MainScreenActions(mainViewModel, dialogState, textState, 3),
            colors = ButtonDefaults.buttonColors(
                containerColor = FcColors.muted,
                contentColor = FcColors.surface
            ),
            content = SettingScreenComposables.lockConfirmLabel
        )
    }
}
